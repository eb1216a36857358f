/*
 * Turns a per-item key function into an index lookup on items.
 */
package com.fenvavio.tv.ui

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
