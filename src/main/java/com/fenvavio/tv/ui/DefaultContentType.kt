package com.fenvavio.tv.ui

/** Default per-element content type: every item reports a null content type. */
internal val DefaultContentType: (Any?) -> Nothing? = { null }
