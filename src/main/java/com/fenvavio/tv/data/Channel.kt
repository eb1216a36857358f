/*
 * Holds one channel's stream, display, category, guide and archive data, plus an identifier
 * combining source and stream.
 */
package com.fenvavio.tv.data

data class Channel(
    val streamId: String,
    val num: Int,
    val name: String,
    val logo: String?,
    val categoryId: String?,
    val epgId: String?,
    val hasArchive: Boolean,
    val subId: String? = null,
    /** Глубина TV-архива в сутках. */
    val archiveDays: Int = 0,
    /** Готовый полный URL потока. */
    val directUrl: String? = null
) {
    /**
     * Joins subId (empty when null) and streamId with a colon, e.g. "s1:42", or ":42" without
     * subId.
     */
    val uid: String get() = "${subId ?: ""}:$streamId"
}
