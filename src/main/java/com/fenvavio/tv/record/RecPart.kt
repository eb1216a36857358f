package com.fenvavio.tv.record

/** One part of a recording: a single file captured from one source. */
data class RecPart(
    val file: String,
    val startedAt: Long,
    val bytes: Long,
    val complete: Boolean,
    val source: String,
)
