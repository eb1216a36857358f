/*
 * Comparator that ranks channels by SportMatcher.channelScore against favs, highest score first.
 */
package com.fenvavio.tv

// Channels sorted by descending score (sortedByDescending in AppViewModel.search)
private class ChannelsByScore<T>(
    private val favs: Set<String>,
) : Comparator<com.fenvavio.tv.data.Channel> {
    override fun compare(a: com.fenvavio.tv.data.Channel, b: com.fenvavio.tv.data.Channel): Int {
        // Scoring b before a reverses the ascending order.
        return compareValues(com.fenvavio.tv.data.SportMatcher.channelScore(b, favs), com.fenvavio.tv.data.SportMatcher.channelScore(a, favs))
    }
}
