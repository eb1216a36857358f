/*
 * Holds a label string together with a no-argument action callback.
 */
package com.fenvavio.tv.ui

data class MenuAction(val label: String, val action: () -> Unit)
