/*
 * A one-argument lambda that ignores its input and always returns null.
 */
package com.fenvavio.tv.ui

import kotlin.jvm.internal.Lambda

object LazyItemNullKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
