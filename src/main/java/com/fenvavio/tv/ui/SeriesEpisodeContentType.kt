/*
 * Reports a null content type for every existing index in items.
 */
package com.fenvavio.tv.ui

class SeriesEpisodeContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        items[index]
        return null
    }
}
