package com.fenvavio.tv.ui

/** All items share the default (null) content type. */
@Suppress("FunctionName")
internal class ItemContentType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The lookup makes an out-of-range index throw, the same way ItemKey does.
        items[i]; return null
    }
}
