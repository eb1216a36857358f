/*
 * Returns the key of the VOD item at index p through the supplied key.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.data.VodItem

internal class VodItemsKey(
    private val key: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    override fun invoke(p: Int) =
        key(items[p])
}
