package com.fenvavio.tv.data

/** A league and its teams. */
data class League(val id: String, val name: String, val sport: String, val teams: List<Team>)
