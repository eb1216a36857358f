package com.fenvavio.tv.record

/** A stream the recorder may capture from. */
data class RecSource(val url: String, val userAgent: String, val label: String, val subId: String?)
