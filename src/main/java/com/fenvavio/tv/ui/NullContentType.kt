package com.fenvavio.tv.ui

/** Default content type for lazy list items: none. */
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item, so every item shares the same null content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
