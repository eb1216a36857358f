// Stand-in for an Xtream-codes IPTV panel, not the real service: programme guide generated at
// request time by repeating each guide's slot pattern from the epoch, so any instant has a
// programme and the same instant always gets the same one.
package stub.panel

class Programme(val start: Long, val stop: Long, val title: String, val desc: String, val slot: Long)

class Schedule(private val catalogue: Catalogue) {

    /** Programmes of guide [epg] overlapping [from, to) (epoch ms), in order. */
    fun programmes(epg: String, from: Long, to: Long): List<Programme> {
        val slots = catalogue.guides[epg].orEmpty()
        val cycleMs = slots.sumOf { it.minutes * MINUTE }
        if (slots.isEmpty() || cycleMs <= 0 || to <= from) return emptyList()
        val out = ArrayList<Programme>()
        var cycle = Math.floorDiv(from, cycleMs)
        var start = cycle * cycleMs
        while (start < to) {
            for ((i, slot) in slots.withIndex()) {
                val stop = start + slot.minutes * MINUTE
                if (stop > from && start < to) {
                    val n = cycle * slots.size + i
                    out += Programme(start, stop, title(slot, n), slot.desc.replace("{n}", (cycle % 100 + 1).toString()), n)
                }
                start = stop
            }
            cycle++
        }
        return out
    }

    /** A fixture slot's title is "Home v Away", the sides taken from its team list by slot number. */
    private fun title(slot: Slot, n: Long): String {
        val teams = slot.fixture?.let { catalogue.teams[it] }
        if (teams == null || teams.size < 2) return slot.title ?: "Programme"
        val size = teams.size
        val home = Math.floorMod(n, size.toLong()).toInt()
        // The away side is 1..size-1 places on, so a team never plays itself.
        val away = (home + 1 + Math.floorMod(n / size, (size - 1).toLong()).toInt()) % size
        return "${teams[home]} v ${teams[away]}"
    }

    companion object {
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * HOUR
    }
}
