// Stand-in for an Xtream-codes IPTV panel, not the real service: the player_api.php answers,
// built from the catalogue with the field names and value types panels send (ids as numbers,
// many other numbers as strings, guide titles base64-encoded). Image paths in the catalogue are
// relative and get the request's own base URL.
package stub.panel

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class PanelApi(private val catalogue: Catalogue, private val schedule: Schedule, private val base: String) {
    private val zone = TimeZone.getTimeZone(catalogue.account.timezone)
    private val wall = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = zone }

    private fun url(relative: String) = if (relative.isEmpty()) "" else "$base/$relative"

    fun login(username: String, password: String, port: Int): String {
        val acc = catalogue.account
        val now = System.currentTimeMillis()
        val host = base.substringAfter("://")
        return buildJsonObject {
            putJsonObject("user_info") {
                put("username", username)
                put("password", password)
                put("message", "")
                // In this stub, auth is always 1, and is_trial and active_cons are always "0",
                // however many streams are open. A real panel reports the account's own trial
                // state and counts its live connections.
                put("auth", 1)
                put("status", acc.status)
                put("exp_date", acc.expDate)
                put("is_trial", "0")
                put("active_cons", "0")
                put("created_at", acc.createdAt)
                put("max_connections", acc.maxConnections)
                putJsonArray("allowed_output_formats") { add("m3u8"); add("ts") }
            }
            putJsonObject("server_info") {
                put("url", host.substringBefore(':'))
                put("port", host.substringAfter(':', port.toString()))
                // In this stub, server_protocol is always "http" and https_port and rtmp_port are
                // always empty. A real panel reports the ports and protocol it is set up with.
                put("https_port", "")
                put("server_protocol", "http")
                put("rtmp_port", "")
                put("timezone", acc.timezone)
                put("timestamp_now", now / 1000)
                put("time_now", wall.format(Date(now)))
            }
        }.toString()
    }

    fun categories(list: List<Category>): String = buildJsonArray {
        for (c in list) add(buildJsonObject {
            put("category_id", c.id)
            put("category_name", c.name)
            put("parent_id", 0)
        })
    }.toString()

    fun liveStreams(categoryId: String?): String = buildJsonArray {
        for (c in catalogue.channels.filter { categoryId == null || it.category == categoryId }) add(buildJsonObject {
            put("num", c.num)
            put("name", c.name)
            put("stream_type", "live")
            put("stream_id", c.id)
            put("stream_icon", url(c.icon))
            put("epg_channel_id", c.epg)
            put("added", catalogue.account.createdAt)
            put("custom_sid", "")
            // Panels differ: some send the archive flag as a number, some as a string.
            val archive = if (c.archiveDays > 0) 1 else 0
            if (c.num % 2 == 1) put("tv_archive", archive) else put("tv_archive", archive.toString())
            put("direct_source", "")
            put("tv_archive_duration", c.archiveDays.toString())
            put("category_id", c.category)
            putJsonArray("category_ids") { add(c.category.toInt()) }
            put("thumbnail", "")
        })
    }.toString()

    fun vodStreams(categoryId: String?): String = buildJsonArray {
        for ((i, f) in catalogue.films.filter { categoryId == null || it.category == categoryId }.withIndex()) add(buildJsonObject {
            val o = f.fields
            put("num", i + 1)
            put("name", f.name)
            put("stream_type", "movie")
            put("stream_id", f.id)
            put("stream_icon", url(o.s("icon")))
            put("rating", o.s("rating"))
            put("rating_5based", (o.s("rating").toDoubleOrNull() ?: 0.0) / 2)
            put("added", o.s("added"))
            put("is_adult", "0")
            put("category_id", f.category)
            put("container_extension", f.ext)
            put("custom_sid", "")
            put("direct_source", "")
            put("year", o.s("year"))
        })
    }.toString()

    fun series(categoryId: String?): String = buildJsonArray {
        for ((i, show) in catalogue.series.filter { categoryId == null || it.category == categoryId }.withIndex()) add(buildJsonObject {
            put("num", i + 1)
            put("series_id", show.id)
            showFields(show)
            put("category_id", show.category)
        })
    }.toString()

    private fun kotlinx.serialization.json.JsonObjectBuilder.showFields(show: Show) {
        val o = show.fields
        put("name", o.s("name"))
        put("cover", url(o.s("cover")))
        put("plot", o.s("plot"))
        put("cast", o.s("cast"))
        put("director", o.s("director"))
        put("genre", o.s("genre"))
        put("releaseDate", o.s("releaseDate"))
        put("last_modified", o.s("last_modified"))
        put("rating", o.s("rating"))
        put("rating_5based", (o.s("rating").toDoubleOrNull() ?: 0.0) / 2)
        putJsonArray("backdrop_path") { add(url(o.s("backdrop"))) }
        put("youtube_trailer", "")
        put("episode_run_time", show.episodes.firstOrNull()?.fields?.s("duration")?.let { minutes(it).toString() } ?: "0")
    }

    /** Unknown ids get an empty array, as panels answer. */
    fun vodInfo(id: String?): String {
        val f = catalogue.film(id) ?: return "[]"
        val o = f.fields
        return buildJsonObject {
            putJsonObject("info") {
                put("movie_image", url(o.s("icon")))
                putJsonArray("backdrop_path") { add(url(o.s("backdrop"))) }
                // In this stub, tmdb_id is always empty, just as youtube_trailer is in the series
                // fields. A real panel fills these from the title's metadata when it has them.
                put("tmdb_id", "")
                put("name", f.name)
                put("releasedate", o.s("releasedate"))
                put("plot", o.s("plot"))
                put("cast", o.s("cast"))
                put("director", o.s("director"))
                put("genre", o.s("genre"))
                put("duration_secs", minutes(o.s("duration")) * 60)
                put("duration", o.s("duration"))
                put("rating", o.s("rating"))
            }
            putJsonObject("movie_data") {
                put("stream_id", f.id)
                put("name", f.name)
                put("added", o.s("added"))
                put("category_id", f.category)
                put("container_extension", f.ext)
                put("custom_sid", "")
                put("direct_source", "")
            }
        }.toString()
    }

    fun seriesInfo(id: String?): String {
        val show = catalogue.show(id) ?: return "[]"
        val bySeason = show.episodes.groupBy { it.season }.toSortedMap()
        return buildJsonObject {
            putJsonArray("seasons") {
                for ((season, eps) in bySeason) add(buildJsonObject {
                    put("season_number", season)
                    put("name", "Season $season")
                    put("episode_count", eps.size.toString())
                    put("cover", url(show.fields.s("cover")))
                })
            }
            putJsonObject("info") {
                showFields(show)
                put("category_id", show.category)
            }
            putJsonObject("episodes") {
                for ((season, eps) in bySeason) putJsonArray(season.toString()) {
                    for (e in eps) add(buildJsonObject {
                        val o = e.fields
                        put("id", e.id)
                        put("episode_num", o.i("num"))
                        put("title", o.s("title"))
                        put("container_extension", e.ext)
                        putJsonObject("info") {
                            put("plot", o.s("plot"))
                            put("duration_secs", minutes(o.s("duration")) * 60)
                            put("duration", o.s("duration"))
                            put("movie_image", url(o.s("image")))
                        }
                        put("custom_sid", "")
                        put("added", show.fields.s("last_modified"))
                        put("season", season)
                        put("direct_source", "")
                    })
                }
            }
        }.toString()
    }

    /** The programme on now and the next ones, [limit] in all (4 when not given). */
    fun shortEpg(streamId: String?, limit: Int?): String {
        val c = catalogue.channel(streamId) ?: return listings(null, emptyList(), 0)
        val now = System.currentTimeMillis()
        val progs = schedule.programmes(c.epg, now, now + 2 * Schedule.DAY).take((limit ?: 4).coerceAtLeast(1))
        return listings(c, progs, now)
    }

    /** The whole table: the archive's days (or one day) back, and a day ahead. */
    fun dataTable(streamId: String?): String {
        val c = catalogue.channel(streamId) ?: return listings(null, emptyList(), 0)
        val now = System.currentTimeMillis()
        val progs = schedule.programmes(c.epg, now - maxOf(c.archiveDays, 1) * Schedule.DAY, now + Schedule.DAY)
        return listings(c, progs, now)
    }

    private fun listings(c: LiveChannel?, progs: List<Programme>, now: Long): String = buildJsonObject {
        putJsonArray("epg_listings") {
            for (p in progs) add(buildJsonObject {
                put("id", p.slot.toString())
                put("epg_id", c!!.id.toString())
                put("title", PanelServer.base64(p.title))
                put("lang", "en")
                put("start", wall.format(Date(p.start)))
                put("end", wall.format(Date(p.stop)))
                put("description", PanelServer.base64(p.desc))
                put("channel_id", c.epg)
                put("start_timestamp", (p.start / 1000).toString())
                put("stop_timestamp", (p.stop / 1000).toString())
                put("now_playing", if (p.start <= now && now < p.stop) 1 else 0)
                val archived = c.archiveDays > 0 && p.stop <= now && p.start >= now - c.archiveDays * Schedule.DAY
                put("has_archive", if (archived) 1 else 0)
            })
        }
    }.toString()

    companion object {
        fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

        /** "01:40:00" → 100. */
        fun minutes(hms: String): Int {
            val p = hms.split(':').map { it.toIntOrNull() ?: 0 }
            return if (p.size == 3) p[0] * 60 + p[1] else p.firstOrNull() ?: 0
        }
    }
}
