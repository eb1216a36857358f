package com.fenvavio.tv.ui

// Default content type: no type for any item.
internal object OnNowNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
