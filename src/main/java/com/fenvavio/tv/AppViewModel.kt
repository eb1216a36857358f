package com.fenvavio.tv

/**
 * Sentinel id, not a real category; the "__" prefix marks these.
 */
const val CATEGORY_ALL = "__all"

// Virtual categories: favourites and catch-up.
const val CATEGORY_FAVOURITES = "__fav"
const val CATEGORY_CATCHUP = "__catchup"
