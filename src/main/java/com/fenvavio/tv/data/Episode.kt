/*
 * Holds one series episode's season, number, text details and optional image.
 */
package com.fenvavio.tv.data

data class Episode(
    val id: String,
    val season: Int,
    val num: Int,
    val title: String,
    val plot: String,
    val duration: String,
    val image: String?,
    val ext: String,
)
