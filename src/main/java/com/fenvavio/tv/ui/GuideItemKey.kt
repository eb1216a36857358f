package com.fenvavio.tv.ui

import com.fenvavio.tv.data.Channel

// Item key for itemsIndexed: passes the index and its item to the caller's key function.
internal class GuideItemKey(private val key: (Int, Any?) -> Any, private val items: List<Channel>) :
    (Int) -> Any {
    /**
     * i must be a valid index into items; items[i] throws otherwise.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
