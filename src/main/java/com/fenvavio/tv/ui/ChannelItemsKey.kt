/*
 * Returns the key of the channel at index p through the supplied key function.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.data.Channel

internal class ChannelItemsKey(
    private val key: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(p: Int) =
        key(items[p])
}
