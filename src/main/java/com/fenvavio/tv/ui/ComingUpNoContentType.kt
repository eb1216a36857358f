package com.fenvavio.tv.ui

// Default content type: no type for any item.
internal object ComingUpNoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Nothing? = null }
