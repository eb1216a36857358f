package com.fenvavio.tv.data

/** A configured IPTV account. */
data class Subscription(
    val id: String,
    val name: String,
    val server: String,
    val username: String,
    val password: String,
    /** User agent sent to the server. */
    val userAgent: String = "Dalvik/2.1.0 (Linux; U; Android 9; AFTKA Build/PS7633)",
    val streamFormat: String = "",
    /** Whether this account is a playlist. */
    val playlist: Boolean = false,
    /** Guide URL. */
    val epgUrl: String = "",
) {
    val credentials get() = Credentials(server, username, password, playlist, epgUrl)
    val host get() = server.removePrefix("http://").removePrefix("https://").substringBefore('/')
}
