/*
 * Returns the key of the series item at index p through the supplied key function.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.data.SeriesItem

internal class SeriesItemsKey(
    private val key: (SeriesItem) -> Any?,
    private val items: List<SeriesItem>,
) : (Int) -> Any? {
    override fun invoke(p: Int) =
        key(items[p])
}
