package com.fenvavio.tv.data

/**
 * These values are stored on Team. RUGBY_LEAGUE's value is "rugby", not its name, so compare
 * against the constants rather than typed text.
 */
const val FOOTBALL = "football"

const val RUGBY_LEAGUE = "rugby"

/** Premier League club; [lookup] defaults to the display name. */
fun fb(
    id: String,
    name: String,
    shortName: String,
    colour: Long,
    textColour: Long,
    vararg aliases: String,
    lookup: String? = name,
) = Team(
    "fb-$id", name, shortName, FOOTBALL, "Premier League",
    listOf(name) + aliases,
    colour, textColour, lookup = lookup ?: name,
)

/**
 * Football League club. Unlike fb there is no lookup parameter, so Team's own default lookup name
 * applies, and the caller supplies the league label.
 */
fun efl(
    id: String,
    name: String,
    shortName: String,
    league: String,
    colour: Long,
    textColour: Long,
    vararg aliases: String,
) = Team(
    "fb-$id", name, shortName, FOOTBALL, league,
    listOf(name) + aliases,
    colour, textColour,
)

/** Super League club; [lookup] defaults to the display name. */
fun rl(
    id: String,
    name: String,
    shortName: String,
    colour: Long,
    textColour: Long,
    vararg aliases: String,
    lookup: String? = name,
) = Team(
    "rl-$id", name, shortName, RUGBY_LEAGUE, "Super League",
    listOf(name) + aliases,
    colour, textColour, lookup = lookup ?: name,
)

/** National side; [aliases] are used as given, without the display name added. */
fun intl(
    id: String,
    name: String,
    shortName: String,
    sport: String,
    colour: Long,
    textColour: Long,
    aliases: List<String>,
    lookup: String?,
) = Team(
    "int-$id", name, shortName, sport, "Internationals",
    aliases, colour, textColour, lookup = lookup ?: name,
)
