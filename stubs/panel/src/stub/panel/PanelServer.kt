// Stand-in for an Xtream-codes IPTV panel, not the real service. It serves the small catalogue in
// /panel/catalogue.json on 127.0.0.1: player_api.php, xmltv.php, an M3U playlist (get.php), live,
// film, episode and catch-up media (the clip /panel/clip.ts) and channel/poster images. Every
// answer is computed from the catalogue and the current time.
package stub.panel

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

class PanelServer(port: Int = 0) {
    private val catalogue = Catalogue.load()
    private val schedule = Schedule(catalogue)
    private val clip = TsClip.load()
    private val images = Images()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "panel").apply { isDaemon = true } }
    @Volatile private var running = false

    /** Longest a live stream runs on one connection; the client then reconnects. */
    var liveLimitMs = 30 * Schedule.MINUTE

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): PanelServer {
        server.createContext("/") { ex ->
            try {
                route(ex)
            } catch (e: IOException) {
                // The client went away mid-answer.
            } catch (e: Exception) {
                runCatching { send(ex, 500, "text/plain", (e.message ?: e.toString()).toByteArray()) }
            } finally {
                ex.close()
            }
        }
        server.executor = pool
        running = true
        server.start()
        return this
    }

    fun stop() {
        running = false
        server.stop(0)
        pool.shutdownNow()
    }

    // -- routing -------------------------------------------------------------------------------

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = params(ex.requestURI.rawQuery)
        val seg = path.trim('/').split('/').map { decode(it) }
        when {
            path == "/player_api.php" -> api(ex, query)
            path == "/xmltv.php" -> if (authorised(query["username"], query["password"])) xmltv(ex) else deny(ex, 401)
            path == "/get.php" -> if (authorised(query["username"], query["password"])) m3u(ex, query) else deny(ex, 401)
            path == "/streaming/timeshift.php" ->
                if (authorised(query["username"], query["password"])) catchup(ex, query["stream"], query["start"], query["duration"])
                else deny(ex, 403)
            seg.size == 2 && seg[0] == "images" -> image(ex, seg[1])
            seg.size == 4 && seg[0] in setOf("live", "movie", "series") ->
                if (authorised(seg[1], seg[2])) media(ex, seg[0], seg[3]) else deny(ex, 403)
            seg.size == 6 && seg[0] == "timeshift" ->
                if (authorised(seg[1], seg[2])) catchup(ex, seg[5], seg[4], seg[3]) else deny(ex, 403)
            else -> deny(ex, 404)
        }
    }

    /**
     * Only the one account in the catalogue is accepted. This stub has no user list, so there is
     * no per-user status, expiry or connection limit to check, as a real panel does.
     */
    private fun authorised(user: String?, pass: String?): Boolean =
        user == catalogue.account.username && pass == catalogue.account.password

    /** Base for absolute URLs in answers: the address the client used, as the port varies. */
    private fun base(ex: HttpExchange): String =
        ex.requestHeaders.getFirst("Host")?.takeIf { it.isNotBlank() }?.let { "http://$it" } ?: baseUrl

    // -- player_api.php ------------------------------------------------------------------------

    private fun api(ex: HttpExchange, q: Map<String, String>) {
        val action = q["action"]
        if (!authorised(q["username"], q["password"])) {
            if (action == null) return sendJson(ex, """{"user_info":{"auth":0}}""")
            return deny(ex, 401)
        }
        val json = PanelApi(catalogue, schedule, base(ex))
        val body = when (action) {
            null -> json.login(q["username"]!!, q["password"]!!, port)
            "get_live_categories" -> json.categories(catalogue.liveCategories)
            "get_vod_categories" -> json.categories(catalogue.vodCategories)
            "get_series_categories" -> json.categories(catalogue.seriesCategories)
            "get_live_streams" -> json.liveStreams(q["category_id"])
            "get_vod_streams" -> json.vodStreams(q["category_id"])
            "get_series" -> json.series(q["category_id"])
            "get_vod_info" -> json.vodInfo(q["vod_id"])
            "get_series_info" -> json.seriesInfo(q["series_id"])
            "get_short_epg" -> json.shortEpg(q["stream_id"], q["limit"]?.toIntOrNull())
            "get_simple_data_table" -> json.dataTable(q["stream_id"])
            else -> "[]"
        }
        sendJson(ex, body)
    }

    // -- xmltv.php -----------------------------------------------------------------------------

    private fun xmltv(ex: HttpExchange) {
        val now = System.currentTimeMillis()
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val base = base(ex)
        val sb = StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stub panel\">\n")
        val guides = catalogue.channels.distinctBy { it.epg }
        for (c in guides) {
            sb.append("  <channel id=\"").append(xml(c.epg)).append("\">\n")
                .append("    <display-name>").append(xml(c.name)).append("</display-name>\n")
                .append("    <icon src=\"").append(xml("$base/${c.icon}")).append("\"/>\n  </channel>\n")
        }
        for (c in guides) {
            // From the archive's depth (at least 3 h) behind now to three days ahead.
            val days = catalogue.channels.filter { it.epg == c.epg }.maxOf { it.archiveDays }
            val from = now - maxOf(days * Schedule.DAY, 3 * Schedule.HOUR)
            for (p in schedule.programmes(c.epg, from, now + 3 * Schedule.DAY)) {
                sb.append("  <programme start=\"").append(fmt.format(Date(p.start)))
                    .append("\" stop=\"").append(fmt.format(Date(p.stop)))
                    .append("\" channel=\"").append(xml(c.epg)).append("\">\n")
                    .append("    <title lang=\"en\">").append(xml(p.title)).append("</title>\n")
                    .append("    <desc lang=\"en\">").append(xml(p.desc)).append("</desc>\n  </programme>\n")
            }
        }
        sb.append("</tv>\n")
        val body = sb.toString().toByteArray()
        if (ex.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true) {
            ex.responseHeaders.set("Content-Encoding", "gzip")
            ex.responseHeaders.set("Content-Type", "application/xml; charset=utf-8")
            ex.sendResponseHeaders(200, 0)
            GZIPOutputStream(ex.responseBody).use { it.write(body) }
        } else {
            send(ex, 200, "application/xml; charset=utf-8", body)
        }
    }

    // -- get.php (M3U) -------------------------------------------------------------------------

    private fun m3u(ex: HttpExchange, q: Map<String, String>) =
        send(ex, 200, "audio/x-mpegurl", playlist(base(ex), q["username"]!!, q["password"]!!, q["output"], q["type"]).toByteArray())

    /** The channels as an M3U playlist whose URLs lead to [base] with the account in them. */
    fun playlist(base: String, username: String, password: String, output: String? = null, type: String? = null): String {
        val user = PanelApi.enc(username)
        val pass = PanelApi.enc(password)
        val pathUser = user.replace("+", "%20")
        val pathPass = pass.replace("+", "%20")
        val ext = if (output == "m3u8" || output == "hls") "m3u8" else "ts"
        val plus = type != "m3u"
        val sb = StringBuilder()
        sb.append(if (plus) "#EXTM3U url-tvg=\"$base/xmltv.php?username=$user&password=$pass\"\n" else "#EXTM3U\n")
        for (c in catalogue.channels.sortedBy { it.num }) {
            val group = catalogue.liveCategories.firstOrNull { it.id == c.category }?.name.orEmpty()
            if (plus) {
                sb.append("#EXTINF:-1 tvg-id=\"${c.epg}\" tvg-name=\"${c.name}\" tvg-logo=\"$base/${c.icon}\"")
                    .append(" group-title=\"$group\",${c.name}\n")
            } else {
                sb.append("#EXTINF:-1,${c.name}\n")
            }
            sb.append("$base/live/$pathUser/$pathPass/${c.id}.$ext\n")
        }
        return sb.toString()
    }

    // -- media ---------------------------------------------------------------------------------

    private fun media(ex: HttpExchange, kind: String, file: String) {
        val id = file.substringBeforeLast('.')
        val ext = file.substringAfterLast('.', "")
        when (kind) {
            "live" -> {
                if (catalogue.channel(id) == null || ext != "ts") return deny(ex, 404)
                // Every channel streams the same clip, because live() is not given the channel.
                // The id only decides whether the answer is 404, whereas a real panel sends that
                // channel's own feed.
                live(ex)
            }
            "movie" -> {
                val film = catalogue.film(id) ?: return deny(ex, 404)
                if (ext != film.ext) return deny(ex, 404)
                // Every film, and every episode below, serves the same clip bytes. The id and
                // extension checks are the only difference between titles, whereas a real panel
                // sends each title's own file.
                ranged(ex, clip.size.toLong())
            }
            else -> {
                val episode = catalogue.episode(id) ?: return deny(ex, 404)
                if (ext != episode.ext) return deny(ex, 404)
                ranged(ex, clip.size.toLong())
            }
        }
    }

    /** The clip repeated without end, at playing speed after a short head start. */
    private fun live(ex: HttpExchange) {
        ex.responseHeaders.set("Content-Type", "video/mp2t")
        ex.responseHeaders.set("Cache-Control", "no-cache")
        if (ex.requestMethod == "HEAD") return ex.sendResponseHeaders(200, -1)
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        val started = System.currentTimeMillis()
        val clipMs = (clip.seconds * 1000).toLong()
        var k = 0L
        while (running && System.currentTimeMillis() - started < liveLimitMs) {
            out.write(clip.repeat(k))
            out.flush()
            k++
            // Two repeats go out at once, then one per clip length.
            val due = started + (k - 2) * clipMs
            val wait = due - System.currentTimeMillis()
            if (wait > 0) try { Thread.sleep(wait) } catch (e: InterruptedException) { break }
        }
    }

    /**
     * Catch-up: [minutes] of the archive from [start] (yyyy-MM-dd:HH-mm in the panel's zone), for
     * archive channels within their archive days; the window is the clip repeated to its length.
     */
    private fun catchup(ex: HttpExchange, stream: String?, start: String?, minutes: String?) {
        val channel = catalogue.channel(stream?.substringBefore('.')) ?: return deny(ex, 404)
        val fmt = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
            timeZone = TimeZone.getTimeZone(catalogue.account.timezone)
            isLenient = false
        }
        val from = start?.let { runCatching { fmt.parse(it)?.time }.getOrNull() } ?: return deny(ex, 404)
        val length = minutes?.toIntOrNull()?.takeIf { it in 1..1440 } ?: return deny(ex, 404)
        val now = System.currentTimeMillis()
        // A little slack before the archive's edge, as the client asks from a lead-in before the start.
        val oldest = now - channel.archiveDays * Schedule.DAY - 10 * Schedule.MINUTE
        if (channel.archiveDays <= 0 || from > now || from < oldest) return deny(ex, 404)
        // The catch-up window is the same clip repeated, whatever the channel or the start time
        // asked for. A real panel cuts the recording of that channel at that time. For example, 30
        // minutes with a 10-second clip gives ceil(1800 / 10) = 180 repeats.
        val repeats = Math.ceil(length * 60 / clip.seconds).toLong()
        ranged(ex, repeats * clip.size)
    }

    /** A file of [length] bytes (the clip repeated) with Range support. */
    private fun ranged(ex: HttpExchange, length: Long) {
        ex.responseHeaders.set("Content-Type", "video/mp2t")
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        val range = ex.requestHeaders.getFirst("Range")
        var from = 0L
        var to = length
        var status = 200
        if (range != null) {
            val m = RANGE.matchEntire(range.trim()) ?: return send(ex, 416, "text/plain", ByteArray(0), "bytes */$length")
            val a = m.groupValues[1]
            val b = m.groupValues[2]
            if (a.isEmpty()) {
                from = maxOf(0, length - (b.toLongOrNull() ?: 0))
            } else {
                from = a.toLong()
                if (b.isNotEmpty()) to = minOf(length, b.toLong() + 1)
            }
            if (from >= length || from >= to) {
                ex.responseHeaders.set("Content-Range", "bytes */$length")
                return ex.sendResponseHeaders(416, -1)
            }
            status = 206
            ex.responseHeaders.set("Content-Range", "bytes $from-${to - 1}/$length")
        }
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", (to - from).toString())
            return ex.sendResponseHeaders(status, -1)
        }
        ex.sendResponseHeaders(status, to - from)
        clip.writeRange(ex.responseBody, from, to)
    }

    private fun image(ex: HttpExchange, name: String) {
        if (!name.endsWith(".png")) return deny(ex, 404)
        // Any name ending in .png gets a drawn image, so unknown logo or poster names never answer
        // 404 here. A server holding real image files would answer 404 for a missing one.
        send(ex, 200, "image/png", images.png(name))
    }

    // -- helpers -------------------------------------------------------------------------------

    private fun deny(ex: HttpExchange, code: Int) = send(ex, code, "text/plain", (STATUS[code] ?: "Error").toByteArray())

    private fun sendJson(ex: HttpExchange, body: String) = send(ex, 200, "application/json", body.toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray, contentRange: String? = null) {
        ex.responseHeaders.set("Content-Type", type)
        contentRange?.let { ex.responseHeaders.set("Content-Range", it) }
        if (ex.requestMethod == "HEAD" || body.isEmpty()) {
            ex.sendResponseHeaders(code, -1)
            return
        }
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun params(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }

    /** Decodes both %20 and + for a space, as clients send either. */
    private fun decode(s: String): String = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        private val RANGE = Regex("""bytes=(\d*)-(\d*)""")
        private val STATUS = mapOf(401 to "Unauthorized", 403 to "Forbidden", 404 to "Not Found")

        internal fun base64(s: String): String = Base64.getEncoder().encodeToString(s.toByteArray())
    }
}

/** Start command: `PanelServer [port]` — prints the base URL and serves until killed. */
fun main(args: Array<String>) {
    val server = PanelServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println(server.baseUrl)
    println("account: ${Catalogue.load().account.username} / ${Catalogue.load().account.password}")
    Thread.currentThread().join()
}
