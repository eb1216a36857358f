/*
 * Orders guide entries by start time ascending, with null entries first.
 */
package com.fenvavio.tv.data

import java.util.Comparator

class EpgEntryStartComparator : Comparator<EpgEntry> {
    override fun compare(o: EpgEntry?, o1: EpgEntry?): Int = compareValues(o?.start, o1?.start)
}
