package com.fenvavio.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Clock time of [ms] in the device's zone, e.g. "20:45". */
fun formatTime(ms: Long): String = SimpleDateFormat("HH:mm", Locale.UK).format(Date(ms))

/**
 * A provider's category name for display: the parts between "|" separators, trimmed and joined
 * with " · ", so "|UK| Sports" reads "UK · Sports". A name with no text keeps its own trimmed form.
 */
fun categoryLabel(name: String): String =
    name.split('|').map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" · ").ifEmpty { name.trim() }

/** The current time, refreshed at each turn of the minute. */
@Composable
fun rememberNow(): Long {
    val now by produceState(System.currentTimeMillis()) {
        while (true) {
            delay(60_000 - System.currentTimeMillis() % 60_000)
            value = System.currentTimeMillis()
        }
    }
    return now
}
