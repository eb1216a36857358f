package com.fenvavio.tv

/** One followed team or set of words; a guide title matches when it holds one of [phrases]. */
data class WatchItem(
    val id: String,
    val label: String,
    val phrases: List<String>,
    val short: String? = null,
    val colour: Long? = null,
    val textColour: Long? = null,
    val teamKey: String? = null,
)
