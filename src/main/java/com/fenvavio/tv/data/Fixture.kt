/*
 * Pairs a match's teams and competition with the guide entry and channel showing it, plus
 * alternative channels.
 */
package com.fenvavio.tv.data

data class Fixture(
    val home: String,
    val away: String,
    val homeTeam: Team?,
    val awayTeam: Team?,
    val competition: String,
    val live: Boolean,
    val entry: EpgEntry,
    val channel: Channel,
    val alternatives: List<Channel> = emptyList(),
) {
    val title: String get() = "$home v $away"

    /**
     * A team that is null or has a null key never matches.
     */
    fun involves(keys: Set<String>): Boolean =
        (homeTeam?.key != null && homeTeam.key in keys) || (awayTeam?.key != null && awayTeam.key in keys)
}
