package com.fenvavio.tv

// Home-level hub rows.
const val CAT_CONTINUE = "__continue"
/**
 * Hub row ids use the same "__" sentinel style and must stay unique.
 */
const val CAT_RECENT = "__recent"
const val CAT_ALL_VOD = "__allvod"
