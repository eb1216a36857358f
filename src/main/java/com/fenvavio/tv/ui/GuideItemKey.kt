package com.fenvavio.tv.ui

/**
 * Adapts an (index, item) key function to index-only lookup; out-of-range indexes throw.
 */
class GuideItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? { override fun invoke(p1: Int) = key(p1, items[p1]) }
