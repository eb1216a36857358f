/*
 * Holds server login data; playlist and epgUrl are optional.
 */
package com.fenvavio.tv.data

data class Credentials(
    val server: String,
    val username: String,
    val password: String,
    val playlist: Boolean = false,
    val epgUrl: String = ""   // необязательный явный URL ЭПГ
)
