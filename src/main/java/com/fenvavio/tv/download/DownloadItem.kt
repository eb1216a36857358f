/*
 * Holds one download's record (source, saved location, byte counts, status and playback position)
 * and derives a progress fraction and a playable URI from it.
 */
package com.fenvavio.tv.download

import android.net.Uri
import java.io.File

data class DownloadItem(
    val id: String,
    val kind: String,
    val historyId: String,
    val parentId: String?,
    val title: String,
    val subtitle: String,
    val image: String?,
    val season: Int,
    val episode: Int,
    val url: String,
    val userAgent: String,
    val subId: String?,
    val fileName: String,
    val location: String,
    val totalBytes: Long,
    val doneBytes: Long,
    val status: String,
    val message: String,
    val position: Long,
    val duration: Long,
    val added: Long,
) {
    /**
     * Clamped to 0..1, so 300 done of 200 total gives 1; a zero or negative total gives 0 rather
     * than dividing.
     */
    val progress: Float
        get() = if (totalBytes > 0) (doneBytes.toFloat() / totalBytes).coerceIn(0f, 1f) else 0f

    /** URI the player can open — content:// locations as they are, anything else as a file:// URI. */
    val playUri: String
        get() = if (location.startsWith("content://")) location else Uri.fromFile(File(location)).toString()
}
