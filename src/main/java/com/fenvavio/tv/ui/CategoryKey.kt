/*
 * Turns a list index into a key by passing the index and its category to the key function.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.data.Category

class CategoryKey(
    private val key: (Int, Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
