package com.fenvavio.tv.data

/** A series show. */
data class SeriesItem(
    val id: String,
    val name: String,
    val cover: String?,
    val plot: String,
    val genre: String,
    val year: String,
    val rating: String?,
    val categoryId: String?,
    val updated: Long,
    /** Account this came from, if set. */
    val subId: String? = null,
)
