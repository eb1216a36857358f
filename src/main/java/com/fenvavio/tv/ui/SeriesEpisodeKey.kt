/*
 * Turns an (index, item) key function into a key-by-index function.
 */
package com.fenvavio.tv.ui

class SeriesEpisodeKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(
        index: Int,
    ): Any = key(index, items[index])
}
