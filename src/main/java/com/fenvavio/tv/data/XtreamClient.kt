/*
 * Fetches account details, categories, stream lists and programme guides from an Xtream-style
 * panel's player_api.php JSON endpoints, or downloads a single M3U playlist and serves live
 * channels and categories from it. It also builds the playback, catch-up and XMLTV URLs the player
 * opens. Every public fetch checks isPlaylist first. Playlist accounts go through playlist(),
 * which parses the file once under a mutex and caches the result in parsed. Panel accounts go
 * through apiUrl and then either get, for small JSON documents read whole, or streamList, for
 * large arrays read token by token. All calls share the companion's OkHttpClient, run on
 * Dispatchers.IO and report failures as IOException with a user-facing message.
 */
package com.fenvavio.tv.data

import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Browser-style user agent. */
const val USER_AGENT =
    "Mozilla/5.0 (Linux; Android 9; AFTKA) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36"

/** The content of a primitive field, or null when it is missing or not a primitive. */
internal fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

/**
 * Talks to an Xtream Codes panel over HTTP GET, or reads a plain M3U playlist.
 *
 * Large stream lists are parsed with a streaming reader that keeps only the fields each list needs.
 */
class XtreamClient(credentials: Credentials, internal val userAgent: String? = null) {
  val creds: Credentials = credentials.copy(
    server = if (credentials.playlist) normaliseUrl(credentials.server) else normaliseServer(credentials.server),
  )

  /** True when this account points at an M3U playlist rather than an Xtream endpoint. */
  val isPlaylist: Boolean get() = creds.playlist

  /** Populated when an M3U playlist is parsed, so the XMLTV guide can be derived from its header. */
  @Volatile private var parsed: Parsed? = null
  /**
   * Serialises the first parse, so callers that arrive together wait for one download instead of
   * each fetching the playlist.
   */
  private val parseLock = Mutex()

  /**
   * isLenient relaxes parseToJsonElement in get so that non-strict JSON, such as unquoted strings,
   * still parses. ignoreUnknownKeys only affects class decoding, which this code does not do.
   */
  internal val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
  }

  /**
   * The fast path reads the volatile cache without locking. The second check inside the lock lets
   * a waiter reuse the result the first holder stored. A fetch that throws leaves parsed null, so
   * the next call tries again.
   */
  private suspend fun playlist(): Parsed = parsed ?: parseLock.withLock {
    parsed ?: withContext(Dispatchers.IO) { fetchPlaylist() }.also { parsed = it }
  }

  /**
   * An immutable snapshot of one playlist parse. guideUrl is null when the header declares no
   * guide.
   */
  private class Parsed(val channels: List<Channel>, val categories: List<Category>, val guideUrl: String?)

  /** Download and parse an M3U / M3U8 playlist into channels and categories. */
  private fun fetchPlaylist(): Parsed {
    /**
     * The playlist address itself is the request URL. A custom user agent wins over
     * UserAgents.current.
     */
    val request = Request.Builder().url(creds.server).header("User-Agent", userAgent ?: UserAgents.current).build()
    http.newCall(request).execute().use { response ->
      if (!response.isSuccessful) throw IOException("Playlist returned HTTP ${response.code}")
      val body = response.body ?: throw IOException("Empty playlist")
      // useLines reads the body lazily and closes the reader afterwards, so the whole parse
      // happens inside this block.
      return body.charStream().buffered().useLines { lines ->
        val channels = ArrayList<Channel>()
        // Maps each group name to its id. Ids are g0, g1, … in order of first appearance, and the
        // categories list keeps that order.
        val categoriesOrder = LinkedHashMap<String, String>()   // name → id, in first-seen order
        var pendingInfo: String? = null
        var epgUrl: String? = null
        var sawHeader = false
        // Captures key="value" pairs. A value ends at the next double quote.
        val attrRegex = Regex("""([a-zA-Z0-9-]+)="([^"]*)"""")
        // An #EXTINF line up to its first comma outside a quoted value.
        val attrsHead = Regex("""^(?:[^",]|"[^"]*")*""")

        for (raw in lines) {
          val line = raw.trim()
          if (line.isEmpty()) continue
          // The first non-blank line must be the #EXTM3U header, otherwise the whole playlist is
          // rejected.
          if (!sawHeader) {
            // The guide URL lives on the first line as url-tvg="..." or x-tvg-url="...".
            if (!line.startsWith("#EXTM3U")) throw IOException("That address isn't an M3U playlist.")
            for (m in attrRegex.findAll(line)) {
              if (m.groupValues[1] == "url-tvg" || m.groupValues[1] == "x-tvg-url") {
                // When the attribute lists several comma-separated guide URLs, only the first is
                // kept. If both attribute names appear, the later one on the line wins.
                epgUrl = m.groupValues[2].split(',').first().trim()
              }
            }
            sawHeader = true
            continue
          }
          // An #EXTINF line is held until the next URL line. Other # lines are ignored and do not
          // clear it.
          if (line.startsWith("#EXTINF")) {
            pendingInfo = line
          } else if (!line.startsWith("#")) {
            // A stream URL line — pair it with the most recent #EXTINF tags above it.
            val info = pendingInfo ?: "#EXTINF:-1,${line.substringAfterLast('/')}"
            val attrs = LinkedHashMap<String, String>()
            // Attributes are read only from the part before the first comma outside quotes.
            val head = attrsHead.find(info)!!.value
            for (m in attrRegex.findAll(head)) attrs[m.groupValues[1]] = m.groupValues[2]
            // The display name is the text after that comma. For #EXTINF:-1 tvg-id="a"
            // group-title="News",News One the name is "News One" and the group is "News". A blank
            // name falls back to tvg-name, then to "Channel".
            val name = (if (info.getOrNull(head.length) == ',') info.substring(head.length + 1) else info.substringAfterLast(',')).trim().ifBlank { attrs["tvg-name"] ?: "Channel" }
            val group = attrs["group-title"]?.takeIf { it.isNotBlank() } ?: "Other"
            // The first group seen, "News", gets g0. A new "Sports" gets g1. A later "News" reuses
            // g0. An entry with no group-title goes under "Other".
            val cid = categoriesOrder.getOrPut(group) { "g${categoriesOrder.size}" }
            // streamId is the URL's hash as an unsigned 32-bit hex value, joined to the channel's
            // index modulo 10000, so index 10003 gives suffix 3. num is the 1-based position.
            // directUrl makes streamUrl return this line unchanged.
            channels += Channel(
              streamId = "${line.hashCode().toLong().and(0xffffffffL).toString(16)}-${channels.size % 10000}",
              num = channels.size + 1,
              name = name,
              logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() },
              categoryId = cid,
              epgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() } ?: attrs["tvg-name"]?.takeIf { it.isNotBlank() },
              hasArchive = false,
              directUrl = line,
            )
            // Cleared so that a later URL line with no #EXTINF of its own gets a synthesised entry
            // named after its last path segment.
            pendingInfo = null
          }
        }
        // Throwing here means nothing is cached, and login reports the message.
        if (channels.isEmpty()) throw IOException("The playlist has no channels.")
        Parsed(channels, categoriesOrder.map { (name, id) -> Category(id, name) }, epgUrl)
      }
    }
  }

  /** True when the guide can be loaded — a set credential or a playlist-declared URL. */
  suspend fun hasGuide(): Boolean {
    // A playlist has a guide when the credential sets one or when its header declared one. Calling
    // playlist() here may trigger the download. Panel accounts always offer xmltv.php.
    if (isPlaylist) return creds.epgUrl.isNotBlank() || playlist().guideUrl != null
    return true
  }

  /**
   * With no action this is the login request, which returns user_info and server_info. extra is
   * appended as given, so callers start it with "&".
   */
  private fun apiUrl(action: String? = null, extra: String = ""): String {
    val base = "${creds.server}/player_api.php" +
      "?username=${enc(creds.username)}&password=${enc(creds.password)}"
    return base + (action?.let { "&action=$it" } ?: "") + extra
  }

  suspend fun login(): AccountInfo {
    if (isPlaylist) {
      // Fetch and validate the playlist; an M3U account has no panel-side expiry or connection cap to report.
      playlist()
      return AccountInfo("Active", null, null)
    }
    // A response that is not a JSON object usually means the address is not a panel, so it is
    // reported as a server-address problem.
    val root = get(apiUrl()) as? JsonObject
      ?: throw IOException("Unexpected response. Check the server address.")
    val user = root["user_info"] as? JsonObject
      ?: throw IOException("Login failed. Check your username and password.")
    // auth must read as the integer 1. A missing, non-numeric or "0" value rejects the login.
    if (user.str("auth")?.toIntOrNull() != 1) throw IOException("Login rejected. Check your username and password.")
    val status = user.str("status")
    // A missing status is accepted. Any status other than "Active", compared case-insensitively,
    // is reported to the user.
    if (status != null && !status.equals("Active", true)) throw IOException("Account status: $status")
    val serverInfo = root["server_info"] as? JsonObject
    // Computes the panel clock's offset from true epoch time. If time_now parses to a value
    // 3,598,000 ms ahead of timestamp_now×1000, then 3,598,000/900,000 ≈ 3.998, which rounds to 4
    // and gives 3,600,000 ms, one hour. A parse error or a null from the !! both end in
    // runCatching and yield null.
    val panelOffsetMs: Long? = runCatching {
      val timeNow = serverInfo?.str("time_now")
      val ts = serverInfo?.str("timestamp_now")?.toLongOrNull()
      if (serverInfo == null || timeNow == null || ts == null) return@runCatching null
      val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
      val panelWall = fmt.parse(timeNow)!!.time   // treat panel's clock as UTC
      val real = ts * 1000
      // Round the panel's clock offset to the nearest quarter-hour to strip capture jitter.
      Math.round((panelWall - real) / 900_000.0) * 900_000L
    }.getOrNull()
    // exp_date and max_connections are passed on as the panel's raw strings, without parsing.
    return AccountInfo(
      status = status,
      expiry = user.str("exp_date"),
      maxConnections = user.str("max_connections"),
      serverOffsetMs = panelOffsetMs,
      timezone = serverInfo?.str("timezone"),
    )
  }

  suspend fun liveCategories(): List<Category> {
    // A playlist supplies only live categories, so the VOD and series variants below return empty
    // lists for it.
    if (isPlaylist) return playlist().categories
    return categories("get_live_categories")
  }

  suspend fun vodCategories(): List<Category> {
    if (isPlaylist) return emptyList()
    return categories("get_vod_categories")
  }

  suspend fun seriesCategories(): List<Category> {
    if (isPlaylist) return emptyList()
    return categories("get_series_categories")
  }

  private suspend fun categories(action: String): List<Category> {
    // A response that is not an array, such as an error object, gives an empty list rather than an
    // exception.
    val arr = get(apiUrl(action)) as? JsonArray ?: return emptyList()
    return arr.mapNotNull { e ->
      val o = e as? JsonObject ?: return@mapNotNull null
      // Entries without category_id are dropped, and a blank name becomes "Other". distinctBy
      // keeps the first entry for each repeated id.
      val id = o.str("category_id") ?: return@mapNotNull null
      Category(id, o.str("category_name")?.trim().orEmpty().ifEmpty { "Other" })
    }.distinctBy { it.id }
  }

  suspend fun liveStreams(): List<Channel> {
    if (isPlaylist) return playlist().channels
    return xtreamLiveStreams()
  }

  private suspend fun xtreamLiveStreams(): List<Channel> {
    val url = apiUrl("get_live_streams")
    // make receives only the LIVE_KEYS fields, as strings, plus the object's position in the
    // array.
    return streamList(url, LIVE_KEYS) { o, i ->
      val streamId = o["stream_id"] ?: return@streamList null
      // num falls back to the 1-based array position. Only logos starting with "http" are kept,
      // and archive support requires tv_archive to read as exactly 1.
      Channel(
        streamId = streamId,
        num = o["num"]?.toIntOrNull() ?: (i + 1),
        name = o["name"]?.trim().orEmpty().ifEmpty { "Channel $streamId" },
        logo = o["stream_icon"]?.takeIf { it.startsWith("http") },
        categoryId = o["category_id"],
        epgId = o["epg_channel_id"],
        hasArchive = o["tv_archive"]?.toIntOrNull() == 1,
        archiveDays = o["tv_archive_duration"]?.toIntOrNull() ?: 0,
      )
    }.distinctBy { it.streamId }.sortedBy { it.num }
  }

  /** Small, bounded list of upcoming listings for one channel (the channel-info overlay). */
  suspend fun shortEpg(streamId: String, limit: Int = 4): List<EpgEntry> {
    if (isPlaylist) return emptyList()
    // stream_id and limit are appended without encoding.
    val root = get(apiUrl("get_short_epg", "&stream_id=$streamId&limit=$limit")) as? JsonObject
      ?: return emptyList()
    val arr = root["epg_listings"] as? JsonArray ?: return emptyList()
    return arr.mapNotNull { e ->
      val o = e as? JsonObject ?: return@mapNotNull null
      // Listings that lack either timestamp are dropped. The seconds are converted to milliseconds
      // for EpgEntry.
      val start = o.str("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
      val stop = o.str("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null
      EpgEntry(
        title = decode(o.str("title")).ifBlank { "No information" },
        description = decode(o.str("description")),
        start = start * 1000,
        end = stop * 1000,
      )
    }
  }

  /** Past programmes for catch-up — only ones that started before now. */
  suspend fun archiveEpg(streamId: String): List<EpgEntry> {
    if (isPlaylist) return emptyList()
    val root = get(apiUrl("get_simple_data_table", "&stream_id=$streamId")) as? JsonObject
      ?: return emptyList()
    val arr = root["epg_listings"] as? JsonArray ?: return emptyList()
    // now is read once, so every entry is judged against the same instant.
    val now = System.currentTimeMillis()
    // After filtering, duplicates by start time keep their first occurrence and the result is
    // sorted by start.
    return arr.mapNotNull { e ->
      val o = e as? JsonObject ?: return@mapNotNull null
      val start = (o.str("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000
      val stop = (o.str("stop_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000
      // Only programmes that started before now are kept, so the one currently airing stays listed
      // for catch-up.
      if (start >= now) return@mapNotNull null
      EpgEntry(
        title = decode(o.str("title")).ifBlank { "No information" },
        description = decode(o.str("description")),
        start = start,
        end = stop,
      )
    }.distinctBy { it.start }.sortedBy { it.start }
  }

  /** Timeshift URL for a past programme, in either the path style (0) or the query-string style. */
  fun catchupUrl(streamId: String, start: String, durationMin: Int, style: Int): String =
    if (style == 0)
      "${creds.server}/timeshift/${encPath(creds.username)}/${encPath(creds.password)}/$durationMin/$start/$streamId.ts"
    else
      "${creds.server}/streaming/timeshift.php?username=${encPath(creds.username)}&password=${encPath(creds.password)}&stream=$streamId&start=$start&duration=$durationMin"

  suspend fun vodStreams(): List<VodItem> {
    if (isPlaylist) return emptyList()
    return xtreamVodStreams()
  }

  private suspend fun xtreamVodStreams(): List<VodItem> {
    val url = apiUrl("get_vod_streams")
    // Every object in the VOD array becomes at most one VodItem, and an object without stream_id
    // is skipped.
    return streamList(url, VOD_KEYS) { o, _ ->
      val id = o["stream_id"] ?: return@streamList null
      // A rating of "0" or blank counts as none. The extension defaults to mp4, and added defaults
      // to 0. year takes the first four characters of the year field if they are all digits,
      // otherwise a year at the end of the name, otherwise "".
      VodItem(
        id = id,
        name = o["name"]?.trim().orEmpty().ifEmpty { "Untitled" },
        poster = o["stream_icon"]?.takeIf { it.startsWith("http") },
        rating = o["rating"]?.takeIf { it.isNotBlank() && it != "0" },
        categoryId = o["category_id"],
        ext = o["container_extension"]?.takeIf { it.isNotBlank() } ?: "mp4",
        added = o["added"]?.toLongOrNull() ?: 0,
        year = o["year"]?.trim()?.take(4)?.takeIf { y -> y.length == 4 && y.all { c -> c.isDigit() } }
          ?: YEAR_IN_NAME.find(o["name"].orEmpty())?.groupValues?.get(1)
          ?: "",
      )
    }.distinctBy { it.id }
  }

  suspend fun series(): List<SeriesItem> {
    if (isPlaylist) return emptyList()
    return xtreamSeries()
  }

  private suspend fun xtreamSeries(): List<SeriesItem> {
    val url = apiUrl("get_series")
    return streamList(url, SERIES_KEYS) { o, _ ->
      val id = o["series_id"] ?: return@streamList null
      // The camelCase key is preferred, and either key may be missing, which gives an empty year.
      val releaseDate = o["releaseDate"] ?: o["release_date"].orEmpty()
      // The plot is cut to 400 characters. year is the first four characters of the release date,
      // without a digit check.
      SeriesItem(
        id = id,
        name = o["name"]?.trim().orEmpty().ifEmpty { "Untitled" },
        cover = o["cover"]?.takeIf { it.startsWith("http") },
        plot = o["plot"].orEmpty().take(400),
        genre = o["genre"].orEmpty(),
        year = releaseDate.take(4),
        rating = o["rating"]?.takeIf { it.isNotBlank() && it != "0" },
        categoryId = o["category_id"],
        updated = o["last_modified"]?.toLongOrNull() ?: 0,
      )
    }.distinctBy { it.id }
  }

  // MARK: - Detail (VOD info / series episodes)

  /** Richer Xtream record for a single VOD. */
  suspend fun vodInfo(id: String): MovieInfo {
    // vod_id is appended without encoding. A non-object response is an error here, unlike in the
    // list calls.
    val root = get(apiUrl("get_vod_info", "&vod_id=$id")) as? JsonObject
      ?: throw IOException("No details for this film")
    // A missing info object becomes an empty one, so every field falls back to its default rather
    // than failing.
    val info = root["info"] as? JsonObject ?: JsonObject(emptyMap())
    // Without movie_data, ext is null.
    val data = root["movie_data"] as? JsonObject
    return MovieInfo(
      plot = info.str("plot") ?: info.str("description") ?: "",
      genre = info.str("genre").orEmpty(),
      cast = info.str("cast") ?: info.str("actors") ?: "",
      director = info.str("director").orEmpty(),
      year = (info.str("releasedate") ?: info.str("release_date") ?: "").take(4),
      duration = info.str("duration").orEmpty(),
      backdrop = firstUrl(info["backdrop_path"]),
      rating = info.str("rating")?.takeIf { it.isNotBlank() && it != "0" },
      ext = data?.str("container_extension"),
    )
  }

  /** One series with its episodes grouped by season. */
  suspend fun seriesInfo(id: String): SeriesInfo {
    val root = get(apiUrl("get_series_info", "&series_id=$id")) as? JsonObject
      ?: throw IOException("No details for this series")
    val info = root["info"] as? JsonObject ?: JsonObject(emptyMap())
    val episodes = mutableListOf<Episode>()
    // With an object keyed by season, the key "2" becomes season 2 for episodes that carry no
    // season field of their own. Array-shaped seasons get no such fallback.
    when (val eps = root["episodes"]) {
      // Some panels key the episode map by season number, others ship a bare array.
      is JsonObject -> eps.forEach { (k, v) -> (v as? JsonArray)?.let { addFrom(episodes, it, k.toIntOrNull()) } }
      is JsonArray -> eps.forEach { s -> (s as? JsonArray)?.let { addFrom(episodes, it, null) } }
      else -> {}
    }
    // seasons is a map ordered by ascending season number, with each season's episodes sorted by
    // episode number.
    return SeriesInfo(
      plot = info.str("plot").orEmpty(),
      genre = info.str("genre").orEmpty(),
      cast = info.str("cast").orEmpty(),
      year = (info.str("releaseDate") ?: info.str("release_date") ?: "").take(4),
      // Fall back to the cover image when no backdrop is given.
      backdrop = firstUrl(info["backdrop_path"]) ?: info.str("cover")?.takeIf { it.startsWith("http") },
      seasons = episodes.groupBy { it.season }.toSortedMap().mapValues { (_, eps) -> eps.sortedBy { it.num } },
    )
  }

  /**
   * A season is taken from the episode's own field, then fallbackSeason, then 1. A missing
   * episode_num falls back to one more than the episodes of that season added so far.
   */
  private fun addFrom(out: MutableList<Episode>, arr: JsonArray, fallbackSeason: Int?) {
    for (e in arr) {
      val o = e as? JsonObject ?: continue
      val epId = o.str("id") ?: continue
      val info = o["info"] as? JsonObject
      val season = o.str("season")?.toIntOrNull() ?: fallbackSeason ?: 1
      out += Episode(
        id = epId,
        season = season,
        num = o.str("episode_num")?.toIntOrNull() ?: (out.count { it.season == season } + 1),
        title = o.str("title")?.trim().orEmpty(),
        plot = info?.str("plot").orEmpty(),
        duration = info?.str("duration").orEmpty(),
        image = info?.str("movie_image")?.takeIf { it.startsWith("http") },
        ext = o.str("container_extension")?.takeIf { it.isNotBlank() } ?: "mp4",
      )
    }
  }

  /** Movie container URL the player can open directly. */
  fun movieUrl(id: String, ext: String) =
    "${creds.server}/movie/${encPath(creds.username)}/${encPath(creds.password)}/$id.$ext"

  /** Episode container URL. */
  fun episodeUrl(id: String, ext: String) =
    "${creds.server}/series/${encPath(creds.username)}/${encPath(creds.password)}/$id.$ext"

  /**
   * From an array, returns the first string starting with "http". From a single string, returns it
   * only if it starts with "http". Anything else gives null.
   */
  private fun firstUrl(el: JsonElement?): String? = when (el) {
    is JsonArray -> el.firstNotNullOfOrNull { item ->
      (item as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.startsWith("http") }
    }
    is JsonPrimitive -> el.contentOrNull?.takeIf { s -> s.startsWith("http") }
    else -> null
  }

  /** XMLTV guide URL (for the EPG grid). For an M3U playlist this is the credential URL or the one declared
   * in the playlist's x-tvg-url header. */
  fun xmltvUrl(): String {
    // parsed is only filled after something has run playlist(), such as hasGuide or liveStreams.
    // Called before that with no credential URL, this returns "".
    if (isPlaylist) return creds.epgUrl.ifBlank { parsed?.guideUrl ?: "" }
    // Credentials are query-encoded here, while the path-style URLs use encPath.
    return "${creds.server}/xmltv.php?username=${enc(creds.username)}&password=${enc(creds.password)}"
  }

  /** Plays the channel's own URL (M3U), or builds a live-stream URL for the given format (Xtream). */
  fun streamUrl(channel: Channel, format: String): String {
    // Only playlist channels carry directUrl, so panel channels always reach the URL builder
    // below.
    channel.directUrl?.let { return it }
    // Any format other than "m3u8" falls back to the ts container.
    val f = if (format == "m3u8") "m3u8" else "ts"
    return "${creds.server}/live/${encPath(creds.username)}/${encPath(creds.password)}/${channel.streamId}.$f"
  }

  companion object {
    /**
     * Each key set must name every field its make lambda reads, because streamList discards all
     * other fields.
     */
    private val LIVE_KEYS = setOf("stream_id", "num", "name", "stream_icon", "category_id", "epg_channel_id", "tv_archive", "tv_archive_duration")
    private val VOD_KEYS = setOf("stream_id", "name", "stream_icon", "rating", "category_id", "container_extension", "added", "year")
    /**
     * Matches a year from 1900 to 2099 at the end of a name, after "(", "[", a space or "-", with
     * an optional closing bracket and trailing spaces. "Title - 2010" gives 2010 and "Title
     * (1999)" gives 1999.
     */
    private val YEAR_IN_NAME = Regex("""[(\[\s-]((?:19|20)\d{2})[)\]]?\s*$""")
    private val SERIES_KEYS = setOf("series_id", "name", "cover", "plot", "genre", "releaseDate", "release_date", "rating", "category_id", "last_modified")

    /**
     * One client is shared by every instance. The 90-second read timeout leaves room for very
     * large stream lists.
     */
    val http = OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(90, TimeUnit.SECONDS)
      .followRedirects(true)
      .followSslRedirects(true)
      .build()

    /** Bare host (or "host:port") → prepend http:// so panels still log in. An M3U URL keeps its path. */
    fun normaliseUrl(raw: String): String {
      val s = raw.trim()
      // Only the scheme is added. The path and query are kept because the playlist URL is fetched
      // as given.
      return if (s.startsWith("http://") || s.startsWith("https://")) s else "http://$s"
    }

    /** Bare host (or "host:port") → prepend http:// so panels still log in. */
    fun normaliseServer(raw: String): String {
      var s = raw.trim()
      if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
      // People sometimes paste the full panel API endpoint — keep just the server root.
      return s.substringBefore("/player_api.php").substringBefore("/get.php").trimEnd('/')
    }

    /**
     * Form encoding writes a space as "+", which is correct inside query strings but not in path
     * segments.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Path-encode a username/password for the segment-style catch-up and stream URLs (spaces as %20). */
    private fun encPath(s: String): String = enc(s).replace("+", "%20")

    /**
     * Some panels base64-encode programme titles/descriptions. Decode only when the value turns into clean
     * UTF-8 text with no control characters besides newlines.
     */
    private val BASE64 = Regex("^[A-Za-z0-9+/\\r\\n]+={0,2}$")
    /**
     * Values that are null or blank become "". Values that cannot be base64 are returned trimmed.
     */
    private fun decode(raw: String?): String {
      if (raw.isNullOrBlank()) return ""
      val trimmed = raw.trim()
      // Plain words made only of letters and digits also match this pattern, so the clean-text
      // check below decides whether the decoded form is used.
      if (!BASE64.matches(trimmed)) return trimmed
      return try {
        // Base64.DEFAULT tolerates line breaks. A malformed value throws IllegalArgumentException,
        // which falls back to the original text.
        val bytes = Base64.decode(raw, Base64.DEFAULT)
        val text = String(bytes, Charsets.UTF_8).trim()
        // U+FFFD marks byte sequences that are not valid UTF-8. Such text, or text with control
        // characters other than newlines, keeps the original value.
        val isClean = text.none { it == '\uFFFD' || (it.isISOControl() && it != '\n') }
        if (isClean) text else trimmed
      } catch (e: IllegalArgumentException) {
        trimmed
      }
    }
  }
}
