/*
 * Holds each icon shape as a compile-time constant string of SVG path commands.
 */
package com.fenvavio.tv.ui

/** SVG path data for the app's icons. */
object Icons {
    /**
     * Uppercase commands are absolute and lowercase ones are relative to the current point; every
     * coordinate stays between 2 and 22.
     */
    const val HOME    = "M4 11l8-7 8 7v9h-5v-6h-6v6H4z"
    const val LIVE    = "M3 7h18v12H3zM8 3l4 4 4-4"
    const val GUIDE   = "M3 5h18M3 12h18M3 19h18M8 5v14"
    const val MOVIES  = "M4 4h16v16H4zM4 9h16M9 4v5M15 4v5"
    const val SERIES  = "M3 6h18v12H3zM7 21h10"
    /**
     * Each full circle is two half-circle arcs, because one SVG arc whose start and end points
     * match draws nothing.
     */
    const val SPORT   = "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0-18zM12 7.5l3.4 2.5-1.3 4h-4.2l-1.3-4zM12 3v4.5M15.4 10l5.2-1.6M14.1 14l3 4.3M9.9 14l-3 4.3M8.6 10l-5.2-1.6"
    const val DOWNLOAD = "M11 4h2v9l3.5-3.5 1.4 1.4L12 16.8l-5.9-5.9 1.4-1.4L11 13zM5 18h14v2H5z"
    const val REC     = "M12 4a8 8 0 1 0 0 16a8 8 0 1 0 0-16zM12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6z"
    const val SEARCH  = "M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0-14zM20 20l-4-4"
    const val SETTINGS = "M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0-6zM12 2v3M12 19v3M2 12h3M19 12h3M5 5l2 2M17 17l2 2M5 19l2-2M17 7l2-2"
}
