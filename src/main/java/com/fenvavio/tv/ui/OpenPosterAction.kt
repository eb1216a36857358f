/*
 * Binds one poster to onOpen, so calling it opens that poster's id.
 */
package com.fenvavio.tv.ui

internal class OpenPosterAction(
    private val onOpen: (String) -> Unit,
    private val poster: PosterData,
) : () -> Unit {
    override fun invoke() {
        onOpen(poster.id)
    }
}
