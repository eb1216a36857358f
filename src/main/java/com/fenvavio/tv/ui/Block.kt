package com.fenvavio.tv.ui

import com.fenvavio.tv.data.EpgEntry

/**
 * One block in the guide grid — either a real programme or, when [filler] is set, a cell for a gap.
 */
internal data class Block(val start: Long, val end: Long, val title: String, val entry: EpgEntry?, val filler: Boolean = false)
