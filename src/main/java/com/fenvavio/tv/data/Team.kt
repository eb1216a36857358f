package com.fenvavio.tv.data

/**
 * Data-class equality compares every field, so teams sharing a key but differing otherwise are
 * unequal.
 */
data class Team(
    val key: String,          // stable id
    val name: String,
    val short: String,        // short display name
    val sport: String,
    val league: String,       // display league
    val aliases: List<String>,
    val colour: Long,         // primary colour
    val textColour: Long,     // text-on-colour
    val badge: String? = null, // badge URL, if any
    val lookup: String = name, // name used for lookups; defaults to the display name
)
