/*
 * Reads the category at the index, then gives it a null content type.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.data.Category

class CategoryContentType(
    private val items: List<Category>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
