/*
 * Gives every list index a null content type after reading its item.
 */
package com.fenvavio.tv.ui

class IndexedItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
