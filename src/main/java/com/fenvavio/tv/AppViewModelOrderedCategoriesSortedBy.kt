package com.fenvavio.tv

/** Override-aware category order (fall back to provider order for the unordered tail). */
private class OrderedCategoriesSortedBy<T>(
    private val pos: Map<String, Int>,
    private val order: List<com.fenvavio.tv.data.Category>,
) : Comparator<IndexedValue<com.fenvavio.tv.data.Category>> {
    override fun compare(a: IndexedValue<com.fenvavio.tv.data.Category>, b: IndexedValue<com.fenvavio.tv.data.Category>): Int {
        // Categories without an override sort after every ordered one, in provider order; e.g.
        // order size 3, index 5 gives 8.
        val pa = pos[a.value.id] ?: (order.size + a.index)
        val pb = pos[b.value.id] ?: (order.size + b.index)
        return compareValues(pa, pb)
    }
}
