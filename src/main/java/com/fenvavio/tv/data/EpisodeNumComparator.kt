/*
 * Orders episodes by episode number ascending, with null episodes sorted first.
 */
package com.fenvavio.tv.data

import java.util.Comparator

class EpisodeNumComparator : Comparator<Episode> {
    override fun compare(o: Episode?, o1: Episode?): Int = compareValues(o?.num, o1?.num)
}
