package com.fenvavio.tv.ui

import com.fenvavio.tv.data.Channel

// Content type for itemsIndexed: every item has a null content type.
internal class GuideItemType(private val items: List<Channel>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The item is read only for its bounds check, so a bad index throws here as well.
        @Suppress("UNUSED_EXPRESSION") items[i]
        return null
    }
}
