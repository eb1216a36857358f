package com.fenvavio.tv.data

/** The entry on now and the one starting next. */
fun List<EpgEntry>.nowAndNext(now: Long = System.currentTimeMillis())
    : Pair<EpgEntry?, EpgEntry?> {
    val sorted = sortedBy { it.start }
    val onAir = sorted.firstOrNull { it.isOn(now) }
    // With nothing on, next is the first entry starting from now.
    val next = sorted.firstOrNull { it.start >= (onAir?.end ?: now) }
    return onAir to next
}
