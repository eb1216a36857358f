/*
 * Returns contentType of the channel at index p, where p must be a valid index into items.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.data.Channel

internal class ChannelItemsContentType(
    private val contentType: (Channel) -> Any?,
    private val items: List<Channel>,
) : (Int) -> Any? {
    override fun invoke(p: Int) =
        contentType(items[p])
}
