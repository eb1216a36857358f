package com.fenvavio.tv.ui

/** Adapt a per-element key to the per-index key lambda used by the lazy list, or null. */
internal fun <T> itemKeyOf(key: ((T) -> Any)?, items: List<T>): ((Int) -> Any)? =
    key?.let { { i -> it(items[i]) } }
