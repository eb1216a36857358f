/*
 * Turns a per-item content-type function into an index lookup on items.
 */
package com.fenvavio.tv.ui

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
