/*
 * Maps a grid index to the key the key function gives for that poster.
 */
package com.fenvavio.tv.ui

internal class PosterKey(
    private val key: (PosterData) -> Any,
    private val items: List<PosterData>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
