/*
 * Provides a key function that returns null for any item key.
 */
package com.fenvavio.tv.ui

object NoItemKey : (Any?) -> Nothing? {
    override fun invoke(itemKey: Any?): Nothing? = null
}
