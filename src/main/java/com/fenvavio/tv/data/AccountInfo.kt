package com.fenvavio.tv.data

data class AccountInfo(
    val status: String?,
    val expiry: String?,
    val maxConnections: String?,
    /** Смещение времени сервера относительно устройства (мс). */
    val serverOffsetMs: Long? = null,
    val timezone: String? = null
)
