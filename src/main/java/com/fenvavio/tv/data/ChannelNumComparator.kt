/*
 * Orders channels by num ascending, with null channels sorted first.
 */
package com.fenvavio.tv.data

import java.util.Comparator

class ChannelNumComparator : Comparator<Channel> {
    override fun compare(o: Channel?, o1: Channel?): Int = compareValues(o?.num, o1?.num)
}
