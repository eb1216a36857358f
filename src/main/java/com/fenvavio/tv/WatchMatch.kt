package com.fenvavio.tv

import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry

/** Один live-матч с найденными каналами трансляции. */
data class WatchMatch(
    val item: WatchItem,
    val entry: EpgEntry,
    val channel: Channel,                  // основной канал
    val alternatives: List<Channel>        // альтернативные каналы
)
