package com.fenvavio.tv

// Sorts by programme start time (sortedBy in AppViewModel.search)
private class ProgrammesByStart<T> : Comparator<kotlin.Pair<String, com.fenvavio.tv.data.EpgEntry>> {
    override fun compare(a: kotlin.Pair<String, com.fenvavio.tv.data.EpgEntry>, b: kotlin.Pair<String, com.fenvavio.tv.data.EpgEntry>): Int {
        // Earliest start first; equal starts compare as 0, so stable sorting keeps input order.
        return compareValues(a.second.start, b.second.start)
    }
}
