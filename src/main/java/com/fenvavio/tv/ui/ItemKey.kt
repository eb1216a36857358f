/*
 * Turns an (index, item) key function into an index-only one.
 */
package com.fenvavio.tv.ui

@Suppress("FunctionName")
internal class ItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
