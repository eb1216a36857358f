package com.fenvavio.tv

// Channel results sorted by descending score (sortedByDescending in AppViewModel.search)
private class ChannelResultsByScore<T>(
    private val favs: Set<String>,
) : Comparator<com.fenvavio.tv.data.Channel> {
    override fun compare(a: com.fenvavio.tv.data.Channel, b: com.fenvavio.tv.data.Channel): Int {
        // Swapped arguments give descending channelScore; equal scores return 0 and keep their
        // order.
        return compareValues(com.fenvavio.tv.data.SportMatcher.channelScore(b, favs), com.fenvavio.tv.data.SportMatcher.channelScore(a, favs))
    }
}
