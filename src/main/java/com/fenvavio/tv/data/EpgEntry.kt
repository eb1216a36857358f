/*
 * Models one guide programme; isOn uses a half-open span, and progress clamps to 0..1, so start
 * 100, end 200 and now 150 gives 0.5.
 */
package com.fenvavio.tv.data

import kotlin.ranges.coerceIn

data class EpgEntry(
    val title: String,
    val description: String,
    val start: Long,
    val end: Long,
) {
    fun isOn(now: Long): Boolean = now in start until end

    fun progress(now: Long): Float {
        if (end <= start) return 0f
        return ((now - start).toFloat() / (end - start)).coerceIn(0f, 1f)
    }
}
