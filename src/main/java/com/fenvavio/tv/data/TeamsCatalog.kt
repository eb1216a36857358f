/*
 * Builds the fixed catalog of clubs and national sides as six League values, then exposes them two
 * ways: `leagues` in display order and `all` as one flat team list. Most teams come from the
 * helper builders `fb`, `efl`, `rl` and `intl`, which add the id prefix, the league text and the
 * alias list. The Championship instead calls `Team` directly, spelling out the same shape by hand.
 * Everything is built once, when the object is first used, and the object exposes only vals
 * holding read-only lists.
 */
package com.fenvavio.tv.data

/**
 * Kotlin initialises these properties once, top to bottom, on first access to TeamsCatalog, so
 * each property may refer only to those declared above it.
 */
object TeamsCatalog {
    /**
     * Each entry goes through `fb`, so it gets the id "fb-<id>", the league text "Premier League"
     * and an alias list starting with the display name. For example, the Arsenal line yields id
     * fb-arsenal, aliases [Arsenal] and lookup Arsenal. Brighton overrides `lookup` with its full
     * name, which it also lists among its aliases. The League name with the season is only this
     * League's label; each Team carries the fixed text that `fb` sets.
     */
    val premierLeague = League(
        id = "pl",
        name = "Premier League 2026/27",
        sport = FOOTBALL,
        teams = listOf(
            fb("arsenal", "Arsenal", "ARS", 0xFFDB0007, 0xFFFFFFFF),
            fb("villa", "Aston Villa", "AVL", 0xFF670E36, 0xFF95BFE5, "Villa"),
            fb("bournemouth", "Bournemouth", "BOU", 0xFFDA291C, 0xFF000000, "AFC Bournemouth"),
            fb("brentford", "Brentford", "BRE", 0xFFE30613, 0xFFFFFFFF),
            fb("brighton", "Brighton", "BHA", 0xFF0057B8, 0xFFFFFFFF, "Brighton and Hove Albion", "Brighton & Hove Albion", lookup = "Brighton and Hove Albion"),
            fb("chelsea", "Chelsea", "CHE", 0xFF034694, 0xFFFFFFFF),
            fb("coventry", "Coventry City", "COV", 0xFF59CBE8, 0xFF0B1F3A, "Coventry"),
            fb("palace", "Crystal Palace", "CRY", 0xFF1B458F, 0xFFC4122E, "Palace"),
            fb("everton", "Everton", "EVE", 0xFF003399, 0xFFFFFFFF),
            fb("fulham", "Fulham", "FUL", 0xFFF2F2F2, 0xFF000000),
            fb("hullcity", "Hull City", "HUL", 0xFFF5A12D, 0xFF000000, "Hull City AFC", "Hull"),
            fb("ipswich", "Ipswich Town", "IPS", 0xFF0044A9, 0xFFFFFFFF, "Ipswich"),
            fb("leeds", "Leeds United", "LEE", 0xFFF2F2F2, 0xFF1D428A, "Leeds Utd", "Leeds"),
            fb("liverpool", "Liverpool", "LIV", 0xFFC8102E, 0xFFFFFFFF),
            fb("mancity", "Manchester City", "MCI", 0xFF6CABDD, 0xFF1C2C5B, "Man City"),
            fb("manutd", "Manchester United", "MUN", 0xFFDA291C, 0xFFFBE122, "Man Utd", "Man United", "Manchester Utd"),
            fb("newcastle", "Newcastle United", "NEW", 0xFF241F20, 0xFFFFFFFF, "Newcastle", "Newcastle Utd"),
            fb("forest", "Nottingham Forest", "NFO", 0xFFDD0000, 0xFFFFFFFF, "Nottm Forest", "Nott'm Forest", "Forest"),
            fb("sunderland", "Sunderland", "SUN", 0xFFEB172B, 0xFFFFFFFF),
            fb("spurs", "Tottenham Hotspur", "TOT", 0xFFF2F2F2, 0xFF132257, "Tottenham", "Spurs"),
        ),
    )

    /**
     * The 24 teams are built with `Team` directly, and the result has the same shape `efl` would
     * give: prefix fb-, league text Championship, and alias lists whose first element is the
     * display name. No `lookup` argument is passed here, or through `efl`, so these teams take
     * whatever default `Team` declares. By contrast, `fb`, `rl` and `intl` always pass a non-null
     * lookup, falling back to the display name.
     */
    val championship = League(
        id = "ch",
        name = "Championship 2026/27",
        sport = FOOTBALL,
        teams = listOf(
            Team("fb-birmingham", "Birmingham City", "BIR", FOOTBALL, "Championship", listOf("Birmingham City", "Birmingham"), 0xFF0000FF, 0xFFFFFFFF),
            Team("fb-blackburn", "Blackburn Rovers", "BLB", FOOTBALL, "Championship", listOf("Blackburn Rovers", "Blackburn"), 0xFF009EE0, 0xFFFFFFFF),
            Team("fb-bolton", "Bolton Wanderers", "BOL", FOOTBALL, "Championship", listOf("Bolton Wanderers", "Bolton"), 0xFFF2F2F2, 0xFF1C2C5B),
            Team("fb-bristolcity", "Bristol City", "BRC", FOOTBALL, "Championship", listOf("Bristol City"), 0xFFE21A23, 0xFFFFFFFF),
            Team("fb-burnley", "Burnley", "BUR", FOOTBALL, "Championship", listOf("Burnley"), 0xFF6C1D45, 0xFF99D6EA),
            Team("fb-cardiff", "Cardiff City", "CAR", FOOTBALL, "Championship", listOf("Cardiff City", "Cardiff"), 0xFF0070B5, 0xFFFFFFFF),
            Team("fb-charlton", "Charlton Athletic", "CHA", FOOTBALL, "Championship", listOf("Charlton Athletic", "Charlton"), 0xFFD4021D, 0xFFFFFFFF),
            Team("fb-derby", "Derby County", "DER", FOOTBALL, "Championship", listOf("Derby County", "Derby"), 0xFFF2F2F2, 0xFF000000),
            Team("fb-lincoln", "Lincoln City", "LIN", FOOTBALL, "Championship", listOf("Lincoln City", "Lincoln"), 0xFFD71920, 0xFFFFFFFF),
            Team("fb-boro", "Middlesbrough", "MID", FOOTBALL, "Championship", listOf("Middlesbrough", "Boro"), 0xFFE11B22, 0xFFFFFFFF),
            Team("fb-millwall", "Millwall", "MIL", FOOTBALL, "Championship", listOf("Millwall"), 0xFF001E50, 0xFFFFFFFF),
            Team("fb-norwich", "Norwich City", "NOR", FOOTBALL, "Championship", listOf("Norwich City", "Norwich"), 0xFFFFF200, 0xFF00A650),
            Team("fb-portsmouth", "Portsmouth", "POR", FOOTBALL, "Championship", listOf("Portsmouth", "Pompey"), 0xFF001489, 0xFFFFFFFF),
            Team("fb-preston", "Preston North End", "PNE", FOOTBALL, "Championship", listOf("Preston North End", "Preston"), 0xFFF2F2F2, 0xFF001489),
            Team("fb-qpr", "Queens Park Rangers", "QPR", FOOTBALL, "Championship", listOf("Queens Park Rangers", "QPR"), 0xFF1D5BA4, 0xFFFFFFFF),
            Team("fb-sheffutd", "Sheffield United", "SHU", FOOTBALL, "Championship", listOf("Sheffield United", "Sheff Utd", "Sheffield Utd"), 0xFFEE2737, 0xFFFFFFFF),
            Team("fb-southampton", "Southampton", "SOU", FOOTBALL, "Championship", listOf("Southampton", "Saints FC"), 0xFFD71920, 0xFFFFFFFF),
            Team("fb-stoke", "Stoke City", "STK", FOOTBALL, "Championship", listOf("Stoke City", "Stoke"), 0xFFE03A3E, 0xFFFFFFFF),
            Team("fb-swansea", "Swansea City", "SWA", FOOTBALL, "Championship", listOf("Swansea City", "Swansea"), 0xFFF2F2F2, 0xFF000000),
            Team("fb-watford", "Watford", "WAT", FOOTBALL, "Championship", listOf("Watford"), 0xFFFBEE23, 0xFF11210C),
            Team("fb-westbrom", "West Bromwich Albion", "WBA", FOOTBALL, "Championship", listOf("West Bromwich Albion", "West Brom", "WBA"), 0xFF122F67, 0xFFFFFFFF),
            Team("fb-westham", "West Ham United", "WHU", FOOTBALL, "Championship", listOf("West Ham United", "West Ham"), 0xFF7A263A, 0xFF1BB1E7),
            Team("fb-wolves", "Wolverhampton Wanderers", "WOL", FOOTBALL, "Championship", listOf("Wolverhampton Wanderers", "Wolves"), 0xFFFDB913, 0xFF231F20),
            Team("fb-wrexham", "Wrexham", "WRE", FOOTBALL, "Championship", listOf("Wrexham", "Wrexham AFC"), 0xFFE30613, 0xFFFFFFFF),
        ),
    )

    /**
     * `efl` puts the display name in front of the trailing aliases, so AFC Wimbledon gets id
     * fb-wimbledon and aliases [AFC Wimbledon, Wimbledon]. The league text is repeated on every
     * row, so renaming the league means editing all 24 entries. Huddersfield Town's short name HUD
     * is also used by Huddersfield Giants in the Super League, and Leicester's LEI by Leigh.
     */
    val leagueOne = League(
        id = "l1",
        name = "League One 2026/27",
        sport = FOOTBALL,
        teams = listOf(
            efl("wimbledon", "AFC Wimbledon", "WIM", "League One", 0xFF0E2B8C, 0xFFF5D130, "Wimbledon"),
            efl("barnsley", "Barnsley", "BAR", "League One", 0xFFD71920, 0xFFFFFFFF),
            efl("blackpool", "Blackpool", "BPL", "League One", 0xFFF68712, 0xFFFFFFFF),
            efl("bradfordcity", "Bradford City", "BFD", "League One", 0xFF7A1E3C, 0xFFF5B700),
            efl("bromley", "Bromley", "BRO", "League One", 0xFFF2F2F2, 0xFF000000),
            efl("burton", "Burton Albion", "BRT", "League One", 0xFFFFD100, 0xFF000000, "Burton"),
            efl("cambridge", "Cambridge United", "CAM", "League One", 0xFFFDB913, 0xFF000000, "Cambridge Utd", "Cambridge"),
            efl("doncaster", "Doncaster Rovers", "DON", "League One", 0xFFE21A23, 0xFFFFFFFF, "Doncaster"),
            efl("huddtown", "Huddersfield Town", "HUD", "League One", 0xFF0E63AD, 0xFFFFFFFF, "Huddersfield Town AFC"),
            efl("leicester", "Leicester City", "LEI", "League One", 0xFF003090, 0xFFFDBE11, "Leicester"),
            efl("orient", "Leyton Orient", "LEY", "League One", 0xFFD71920, 0xFFFFFFFF, "Orient"),
            efl("luton", "Luton Town", "LUT", "League One", 0xFFF78F1E, 0xFF002D62, "Luton"),
            efl("mansfield", "Mansfield Town", "MAN", "League One", 0xFFF5A300, 0xFF003DA5, "Mansfield"),
            efl("mkdons", "Milton Keynes Dons", "MKD", "League One", 0xFFF2F2F2, 0xFF000000, "MK Dons"),
            efl("nottscounty", "Notts County", "NCO", "League One", 0xFF000000, 0xFFFFFFFF),
            efl("oxford", "Oxford United", "OXF", "League One", 0xFFFFD100, 0xFF001E50, "Oxford Utd", "Oxford"),
            efl("peterborough", "Peterborough United", "PET", "League One", 0xFF0055A4, 0xFFFFFFFF, "Peterborough", "Posh"),
            efl("plymouth", "Plymouth Argyle", "PLY", "League One", 0xFF00483A, 0xFFFFFFFF, "Plymouth"),
            efl("reading", "Reading", "REA", "League One", 0xFF004494, 0xFFFFFFFF),
            efl("sheffwed", "Sheffield Wednesday", "SHW", "League One", 0xFF0E4C92, 0xFFFFFFFF, "Sheff Wed", "Sheffield Wed"),
            efl("stevenage", "Stevenage", "STE", "League One", 0xFFF2F2F2, 0xFFE30613),
            efl("stockport", "Stockport County", "STO", "League One", 0xFF0047AB, 0xFFFFFFFF, "Stockport"),
            efl("wiganath", "Wigan Athletic", "WGA", "League One", 0xFF1D59AF, 0xFFFFFFFF, "Wigan Ath"),
            efl("wycombe", "Wycombe Wanderers", "WYC", "League One", 0xFF7EB6E5, 0xFF001E50, "Wycombe"),
        ),
    )

    /**
     * These are built the same way as League One, with "League Two" passed on each row. Walsall's
     * short name WAL is also used by Wales in the internationals. Short names therefore repeat
     * across the catalog and cannot serve as unique keys; the prefixed ids are the distinguishing
     * field.
     */
    val leagueTwo = League(
        id = "l2",
        name = "League Two 2026/27",
        sport = FOOTBALL,
        teams = listOf(
            efl("accrington", "Accrington Stanley", "ACC", "League Two", 0xFFE30613, 0xFFFFFFFF, "Accrington"),
            efl("barnet", "Barnet", "BNT", "League Two", 0xFFF5A300, 0xFF000000),
            efl("bristolrovers", "Bristol Rovers", "BRR", "League Two", 0xFF00539F, 0xFFFFFFFF),
            efl("cheltenham", "Cheltenham Town", "CHL", "League Two", 0xFFE30613, 0xFFFFFFFF, "Cheltenham"),
            efl("chesterfield", "Chesterfield", "CHF", "League Two", 0xFF0047AB, 0xFFFFFFFF),
            efl("colchester", "Colchester United", "COL", "League Two", 0xFF0055A4, 0xFFFFFFFF, "Colchester Utd", "Colchester"),
            efl("crawley", "Crawley Town", "CRA", "League Two", 0xFFD71920, 0xFFFFFFFF, "Crawley"),
            efl("crewe", "Crewe Alexandra", "CRE", "League Two", 0xFFE30613, 0xFFFFFFFF, "Crewe"),
            efl("exeter", "Exeter City", "EXE", "League Two", 0xFFE30613, 0xFFFFFFFF, "Exeter"),
            efl("fleetwood", "Fleetwood Town", "FLE", "League Two", 0xFFE30613, 0xFFFFFFFF, "Fleetwood"),
            efl("gillingham", "Gillingham", "GIL", "League Two", 0xFF0047AB, 0xFFFFFFFF),
            efl("grimsby", "Grimsby Town", "GRI", "League Two", 0xFF000000, 0xFFFFFFFF, "Grimsby"),
            efl("newport", "Newport County", "NPT", "League Two", 0xFFF5A300, 0xFF000000, "Newport"),
            efl("northampton", "Northampton Town", "NTN", "League Two", 0xFF7A1E3C, 0xFFFFFFFF, "Northampton"),
            efl("oldham", "Oldham Athletic", "OLD", "League Two", 0xFF0055A4, 0xFFFFFFFF, "Oldham"),
            efl("portvale", "Port Vale", "PVA", "League Two", 0xFFF2F2F2, 0xFF000000),
            efl("rochdale", "Rochdale", "ROC", "League Two", 0xFF0047AB, 0xFFFFFFFF, "Rochdale AFC"),
            efl("rotherham", "Rotherham United", "ROT", "League Two", 0xFFE30613, 0xFFFFFFFF, "Rotherham Utd", "Rotherham"),
            efl("salford", "Salford City", "SAL", "League Two", 0xFFE30613, 0xFFFFFFFF, "Salford"),
            efl("shrewsbury", "Shrewsbury Town", "SHR", "League Two", 0xFF0055A4, 0xFFF5A300, "Shrewsbury"),
            efl("swindon", "Swindon Town", "SWI", "League Two", 0xFFE30613, 0xFFFFFFFF, "Swindon"),
            efl("tranmere", "Tranmere Rovers", "TRA", "League Two", 0xFFF2F2F2, 0xFF0055A4, "Tranmere"),
            efl("walsall", "Walsall", "WAL", "League Two", 0xFFE30613, 0xFFFFFFFF),
            efl("yorkcity", "York City", "YKC", "League Two", 0xFF0055A4, 0xFFFFFFFF),
        ),
    )

    /**
     * `rl` gives ids "rl-<id>" and sport RUGBY_LEAGUE, so rl-leeds and fb-leeds stay distinct ids
     * even though both clubs accept the alias Leeds. Hull FC's alias Hull likewise matches one of
     * Hull City's. Hull KR overrides `lookup` with its full name, as Brighton does in the Premier
     * League.
     */
    val superLeague = League(
        id = "sl",
        name = "Super League 2026",
        sport = RUGBY_LEAGUE,
        teams = listOf(
            rl("bradford", "Bradford Bulls", "BRA", 0xFF1A1A1A, 0xFFE31B23, "Bradford"),
            rl("castleford", "Castleford Tigers", "CAS", 0xFFF7A600, 0xFF000000, "Castleford"),
            rl("catalans", "Catalans Dragons", "CAT", 0xFFE30613, 0xFFFFD100, "Catalans"),
            rl("huddersfield", "Huddersfield Giants", "HUD", 0xFF7A1E3C, 0xFFF2A900, "Huddersfield"),
            rl("hullfc", "Hull FC", "HFC", 0xFF000000, 0xFFFFFFFF, "Hull F.C.", "Hull"),
            rl("hullkr", "Hull KR", "HKR", 0xFFE30613, 0xFFFFFFFF, "Hull Kingston Rovers", "Hull K.R.", lookup = "Hull Kingston Rovers"),
            rl("leeds", "Leeds Rhinos", "LEE", 0xFF00305E, 0xFFF5C400, "Leeds"),
            rl("leigh", "Leigh Leopards", "LEI", 0xFFE30613, 0xFFFFFFFF, "Leigh"),
            rl("sthelens", "St Helens", "STH", 0xFFF2F2F2, 0xFFE30613, "St. Helens", "Saints"),
            rl("toulouse", "Toulouse Olympique", "TOU", 0xFF4B2C82, 0xFFFFFFFF, "Toulouse"),
            rl("wakefield", "Wakefield Trinity", "WAK", 0xFF003DA5, 0xFFE30613, "Wakefield"),
            rl("warrington", "Warrington Wolves", "WAR", 0xFF002F6C, 0xFFF5C400, "Warrington"),
            rl("wigan", "Wigan Warriors", "WIG", 0xFFC8102E, 0xFFFFFFFF, "Wigan"),
            rl("york", "York Knights", "YOR", 0xFF000000, 0xFFF5C400, "York"),
        ),
    )

    /**
     * `intl` uses the aliases exactly as given, so display names such as "England (football)" are
     * not aliases. Northern Ireland and Republic of Ireland list their own names explicitly so
     * they can still be matched by them. The League is tagged FOOTBALL, yet eng-rl carries
     * RUGBY_LEAGUE, so a team's own sport can differ from its league's. Ids here become
     * "int-<id>", e.g. int-eng-fb.
     */
    val internationals = League(
        id = "int",
        name = "Internationals",
        sport = FOOTBALL,
        teams = listOf(
            intl("eng-fb", "England (football)", "ENG", FOOTBALL, 0xFFF2F2F2, 0xFF1D2D5C, aliases = listOf("England"), lookup = "England"),
            intl("sco-fb", "Scotland (football)", "SCO", FOOTBALL, 0xFF0E1E5B, 0xFFFFFFFF, aliases = listOf("Scotland"), lookup = "Scotland"),
            intl("wal-fb", "Wales (football)", "WAL", FOOTBALL, 0xFFC8102E, 0xFFFFFFFF, aliases = listOf("Wales"), lookup = "Wales"),
            intl("ni-fb", "Northern Ireland", "NIR", FOOTBALL, 0xFF00843D, 0xFFFFFFFF, aliases = listOf("Northern Ireland", "N Ireland"), lookup = "Northern Ireland"),
            intl("ire-fb", "Republic of Ireland", "IRL", FOOTBALL, 0xFF169B62, 0xFFFFFFFF, aliases = listOf("Republic of Ireland", "Rep of Ireland", "Ireland"), lookup = "Republic of Ireland"),
            // Shares the "England" alias with the football side; the lookup name keeps the rugby league fixtures apart.
            intl("eng-rl", "England (rugby league)", "ENG", RUGBY_LEAGUE, 0xFFF2F2F2, 0xFFC8102E, aliases = listOf("England"), lookup = "England Rugby League"),
        ),
    )

    /**
     * This order sets the order of `all`. The list must stay below the six league properties:
     * inside an object, a val read before its initializer has run is still null, and listOf would
     * then store those nulls.
     */
    val leagues: List<League> = listOf(premierLeague, championship, leagueOne, leagueTwo, superLeague, internationals)

    /**
     * Flattens in league order, then in team order within each league: 20+24+24+24+14+6 = 112
     * teams, from fb-arsenal first to int-eng-rl last. Aliases (Leeds, Hull, England) and short
     * names (HUD, LEE, LEI, WAL, ENG) repeat across entries. A first-match search over this list
     * therefore returns the team from the earlier league, e.g. the football club before the rugby
     * league one.
     */
    val all: List<Team> = leagues.flatMap { it.teams }
}
