/*
 * Returns the content type of the channel and EPG entry pair at index p through the supplied
 * contentType function.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry

internal class PairItemsContentType(
    private val contentType: (Pair<Channel, EpgEntry>) -> Any?,
    private val items: List<Pair<Channel, EpgEntry>>,
) : (Int) -> Any? {
    override fun invoke(p: Int) =
        contentType(items[p])
}
