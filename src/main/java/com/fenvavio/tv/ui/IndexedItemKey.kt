/*
 * Builds a list key by passing an index and its item to key.
 */
package com.fenvavio.tv.ui

class IndexedItemKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
