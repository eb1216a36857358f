/*
 * Holds movie details as text fields; backdrop, rating and ext may be null.
 */
package com.fenvavio.tv.data

data class MovieInfo(
    val plot: String,
    val genre: String,
    val cast: String,
    val director: String,
    val year: String,
    val duration: String,
    val backdrop: String?,
    val rating: String?,
    val ext: String?,
)
