/*
 * Holds one poster's id, title, caption, optional image and optional progress.
 */
package com.fenvavio.tv.ui

internal data class PosterData(
    val id: String,
    val title: String,
    val image: String?,
    val caption: String,
    val progress: Float?
)
