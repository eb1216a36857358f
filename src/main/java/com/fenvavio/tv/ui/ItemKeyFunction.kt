/*
 * Wraps a key function that takes an index and an item into a lookup that takes only the index.
 */
package com.fenvavio.tv.ui

internal class ItemKeyFunction<T>(private val key: (Int, T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
