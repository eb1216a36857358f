package com.fenvavio.tv.data

/**
 * Turns messy EPG title/description text into a [Fixture] by matching the
 * sides against an index built from team names.
 */
object SportMatcher {

    // Split on "v" / "vs" / "vs." / "versus" only when surrounded by
    // whitespace, so we don't split inside words.
    private val split = Regex(
        "\\s+(?:v|vs|vs\\.|versus)\\s+",
        RegexOption.IGNORE_CASE,
    )

    // A leading "LIVE" / "LIVE:" marker on a programme title.
    private val livePrefix = Regex("^live\\b:?\\s*", RegexOption.IGNORE_CASE)
    private val liveWord = Regex("\\blive\\b", RegexOption.IGNORE_CASE)

    private val bracketed = Regex("")
    private val suffixes = setOf("", "", "", "", "", "")

    // Words in the title/description/channel name that hint at the sport.
    private val rugbyHints = listOf(
        "rugby league", "super league", "", "challenge cup", "", "betfred"
    )
    private val footballHints = listOf(
        "football", "premier league", "", "", "carabao",
        "champions league", "europa", "", "soccer", "skybet", "",
        "women's super league", ""
    )

    private val nonWord = Regex("")
    private val spaces = Regex("")
    private val quickCheck = Regex("", RegexOption.IGNORE_CASE)

    fun normalise(s: String): String =
        s.lowercase()
            .replace("&", " and ")
            .replace(nonWord, " ")
            .replace(spaces, " ")
            .trim()

    private fun clean(s: String): String =
        normalise(s).split(*charArrayOf())
            .filter { it.isNotEmpty() && it !in suffixes }
            .joinToString(" ")

    fun index(teams: List<Team>): Map<String, List<Team>> {
        val idx = HashMap<String, MutableList<Team>>()
        teams.forEach { t ->
            t.aliases.forEach { alias ->
                for (key in setOf(normalise(alias), clean(alias))) {
                    if (key.isEmpty()) continue
                    val list = idx.getOrPut(key) { mutableListOf() }
                    if (t !in list) list.add(t)
                }
            }
        }
        return idx
    }

    private fun candidates(side: String, index: Map<String, List<Team>>): List<Team> =
        index[normalise(side)] ?: index[clean(side)].orEmpty()

    fun parse(
        entry: EpgEntry,
        channel: Channel,
        index: Map<String, List<Team>>,
    ): Fixture? {
        if (!quickCheck.containsMatchIn(entry.title)) return null
        val full = entry.title.trim()

        // Strip a leading "LIVE" marker, then keep everything before the
        // last ':' as context and parse the fixture from the text after it.
        val noLive = full.replace(livePrefix, "")
        val leadingContext = noLive.substringBeforeLast(':', "").trim()
        val working = noLive.substringAfterLast(':')
        // Drop matches of [bracketed] so they don't bleed into the
        // home/away split.
        val unbracketed = working.replace(bracketed, "").trim()
        val raw = unbracketed.split(split)
        if (raw.size != 2) return null
        val h = raw[0].trim().trimEnd('-', ',', '.').trim()
        // Strip any trailing " - ..." text so it doesn't bleed into the
        // away team name.
        val awayText = raw[1].substringBefore(" - ").trim()
        val a = awayText.trimEnd('-', ',', '.').trim()
        if (h.length < 2 || a.length < 2 || h.length > 40 || a.length > 40) return null

        val blob = normalise("$full ${entry.description} ${channel.name}")
        val sportHint = when {
            rugbyHints.any { blob.contains(it) } -> RUGBY_LEAGUE      // checked before football
            footballHints.any { blob.contains(it) } -> FOOTBALL
            else -> null
        }

        val homeCand = candidates(h, index)
        val awayCand = candidates(a, index)

        // Match each side only against teams of the given sport.
        fun pairFor(sport: String): Pair<Team?, Team?> {
            val hh = homeCand.firstOrNull { it.sport == sport }
            val aa = awayCand.firstOrNull { it.sport == sport }
            return hh to aa
        }

        // Try the hinted sport first, then every sport; a pair with both
        // teams matched wins, otherwise one with either side matched.
        val trySports = (listOfNotNull(sportHint) + listOf(FOOTBALL, RUGBY_LEAGUE)).distinct()
        val pairs = trySports.map { pairFor(it) }
        val best = pairs.firstOrNull { it.first != null && it.second != null }
            ?: pairs.firstOrNull { it.first != null || it.second != null }
        val home = best?.first
        val away = best?.second

        // "live" as a word, so "Liverpool" or "Oliver" don't mark a fixture live.
        val isLive = liveWord.containsMatchIn(full) ||
            livePrefix.containsMatchIn(entry.description)

        // Require a sports signal: a matched team, a sport hint, or
        // "sport" in the channel name.
        val channelSport = channel.name.contains("sport", ignoreCase = true)
        if (home == null && away == null && sportHint == null && !channelSport) return null

        return Fixture(
            home = h,
            away = a,
            homeTeam = home,
            awayTeam = away,
            competition = leadingContext,
            live = isLive,
            entry = entry,
            channel = channel,
        )
    }

    /**
     * Score a channel so the most likely good stream sorts first.
     * Favourites get a large bonus.
     */
    fun channelScore(c: Channel, favourites: Set<String>): Int {
        val n = c.name.uppercase()
        var s = 0
        if (c.streamId in favourites) s += 100
        s += when {
            n.contains("") || n.contains("") -> 30
            n.contains("") || n.contains("1080") -> 25
            n.contains("") -> 20
            else -> 0
        }
        if (n.split(*charArrayOf()).contains("")) s -= 10
        if (n.contains("BACKUP") || n.contains("RAW")) s -= 5
        if (Regex("50\\s*FPS").containsMatchIn(n)) s += 8   // 50 fps bonus
        return s
    }
}
