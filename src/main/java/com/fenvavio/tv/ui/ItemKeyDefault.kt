package com.fenvavio.tv.ui

/** Default per-element content type: every item reports a null content type. */
internal val ItemKeyDefault: (Any?) -> Nothing? = { null }
