package com.fenvavio.tv.data

/** Details of a series: description + complete episode list. */
data class SeriesInfo(
    val plot: String, val genre: String, val cast: String, val year: String,
    val backdrop: String?,
    val seasons: Map<Int, List<Episode>>,
)
