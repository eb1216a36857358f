/*
 * A key function that ignores its argument and always returns null.
 */
package com.fenvavio.tv.ui

internal object SeriesItemsNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        null
}
