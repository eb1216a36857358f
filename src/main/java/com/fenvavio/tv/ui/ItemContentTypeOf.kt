package com.fenvavio.tv.ui

/** Adapt a per-element content type to the per-index lambda used by the lazy list. */
internal fun <T> itemContentTypeOf(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { i -> contentType(items[i]) }
