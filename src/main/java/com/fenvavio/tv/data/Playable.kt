package com.fenvavio.tv.data

/**
 * A single item handed to playback, with optional further items in [upNext].
 */
data class Playable(
    val kind: String,
    val id: String,
    val title: String,
    val subtitle: String,
    val url: String,
    val image: String?,
    val parentId: String?,
    val startAt: Long,
    val upNext: List<Playable> = emptyList(),
    val userAgent: String? = null,
    val downloadId: String? = null,
)
