package com.fenvavio.tv.data

/** Un elemento de catálogo VOD. */
data class VodItem(
    val id: String,
    val name: String,
    val poster: String?,
    val rating: String?,
    val categoryId: String?,
    val ext: String,
    val added: Long,
    val year: String = "",
    val subId: String? = null,
)
