/*
 * Returns contentType of the series item at index p, where p must be a valid index into items.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.data.SeriesItem

internal class SeriesItemsContentType(
    private val contentType: (SeriesItem) -> Any?,
    private val items: List<SeriesItem>,
) : (Int) -> Any? {
    override fun invoke(p: Int) =
        contentType(items[p])
}
