/*
 * Returns contentType of the VOD item at index p, where p must be valid.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.data.VodItem

internal class VodItemsContentType(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    override fun invoke(p: Int) =
        contentType(items[p])
}
