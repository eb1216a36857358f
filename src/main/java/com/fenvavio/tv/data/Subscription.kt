package com.fenvavio.tv.data

/** A configured IPTV account. */
data class Subscription(
    val id: String,
    val name: String,
    val server: String,
    val username: String,
    val password: String,
    /** User agent sent to the server. */
    val userAgent: String = UserAgents.DEFAULT,
    val streamFormat: String = "",
    /** Whether this account is a playlist. */
    val playlist: Boolean = false,
    /** Guide URL. */
    val epgUrl: String = "",
) {
    val credentials get() = Credentials(server, username, password, playlist, epgUrl)
    val host get() = server.removePrefix("http://").removePrefix("https://").substringBefore('/')
}
