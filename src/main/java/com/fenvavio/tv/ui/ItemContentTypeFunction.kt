/*
 * Content-type lookup that indexes the list, which throws out of range, then always returns null.
 */
package com.fenvavio.tv.ui

internal class ItemContentTypeFunction<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? { items[i]; return null }
}
