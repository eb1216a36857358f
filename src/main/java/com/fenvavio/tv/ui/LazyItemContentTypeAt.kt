/*
 * Gives the contentType result for the item at index p1 in items.
 */
package com.fenvavio.tv.ui

import kotlin.jvm.internal.Lambda

class LazyItemContentTypeAt(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
