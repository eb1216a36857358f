package com.fenvavio.tv.record

import java.io.File

/** A recording's folder and the parts it was captured in. */
data class RecordingInfo(
    val id: String,
    val dir: File,
    val title: String,
    val channel: String,
    val startedAt: Long,
    val endAt: Long,
    val finishedAt: Long,
    val status: String,
    val parts: List<RecPart>,
    val gaps: List<Pair<Long, Long>>, // unrecorded windows (start, end)
    val notes: List<String>,
) {
    val active get() = status == "recording"
    val bytes get() = parts.sumOf { it.bytes }
    /**
     * Sums each window's end minus start. For example, (1000, 4000) and (9000, 9500) give 3500.
     */
    val gapMs get() = gaps.sumOf { it.second - it.first }
    val sourcesUsed get() = parts.map { it.source }.distinct()
}
