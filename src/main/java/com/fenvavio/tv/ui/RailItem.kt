package com.fenvavio.tv.ui

import com.fenvavio.tv.Screen

/**
 * Each entry ties a label and icon string to one Screen value.
 */
private data class RailItem(
    val label: String,
    val icon: String,
    val screen: Screen
)
