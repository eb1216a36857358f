/*
 * Copies a device's preferences to another device on the same LAN and also serves a phone form for
 * entering a subscription on the TV. The sender exports selected SharedPreferences files to a JSON
 * blob, seals it with AES-GCM under a key derived from a six-digit code, finds the TV through
 * `Finder`, and POSTs the blob with `send`. On the TV, `Receiver` advertises over NSD, accepts raw
 * HTTP on a socket thread, opens blobs or form posts that carry the code, and hands the results to
 * its `Listener` on the main thread. Five wrong codes shut the receiver down.
 */
package com.fenvavio.tv.transfer

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Moving a working setup between devices on the same network.
 *
 * The TV advertises `_shedtv._tcp` over Android's own mDNS and serves a code-protected web page and
 * endpoint on the LAN. Another device finds it, you enter the code shown on the TV, and it sends a
 * JSON blob of its preferences sealed with that code.
 */
object SetupTransfer {

    /**
     * Used both to register the receiver and to browse for it, so the two sides only meet if this
     * string matches on both.
     */
    const val SERVICE = "_shedtv._tcp."
    /**
     * Main preferences file; `export` filters it key by key, while the watchlist and history files
     * are copied whole.
     */
    private const val PREFS = "matchday"

    /**
     * Every callback to app code is posted here, so `Listener` and `Finder.onChange` always run on
     * the main thread, whichever NSD or socket thread raised them.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One shared source for salts, nonces and pairing codes.
     */
    private val random = SecureRandom()

    /** Which document each key belongs to. */
    private fun partOf(key: String): SetupPart? = when {
        // `&&` binds tighter than `||`, so the `kidsUsed` exclusion applies only to the `kids`
        // prefix test. For example, `kidsUsed` skips Lock, falls through to the settings check,
        // and comes back null unless it is listed there.
        key == "subscriptions" || key == "activeSubscription" -> SetupPart.Subscriptions
        key.startsWith("favourites") || key.startsWith("hidden_") || key.startsWith("catOrder_") -> SetupPart.Lists
        key == "pin" || key == "lockAdult" || key.startsWith("locked_") ||
            key.startsWith("kids") && key != "kidsUsed" -> SetupPart.Lock
        // Any key that matches no rule gives null, and null is never in `parts`, so such keys are
        // never exported.
        key in settingsKeys -> SetupPart.Settings
        else -> null
    }

    /**
     * Exact key names only; prefix matching is handled in `partOf`.
     */
    private val settingsKeys = setOf(
        "okAction", "menuOrder", "menuHidden", "clock", "startScreen", "textScale", "guideRows",
        "liveRewind", "animations", "preview", "mergeQualities", "useBackups", "recording",
        "downloadWifiOnly", "subtitles", "", "subtitleLanguage", "highContrast", "accent",
    )

    /** The selected preference documents as a JSON blob, ready to seal. */
    fun export(context: Context, parts: Set<SetupPart>): String = buildJsonObject {
        put("", 1)
        // `partOf(it) in parts` keeps only keys whose part was selected.
        put("prefs", dump(context, PREFS) { partOf(it) in parts })
        // Watchlist and history are all-or-nothing: `{ true }` keeps every key in those files.
        if (SetupPart.Watchlist in parts) put("watchlist", dump(context, "shedtv_watchlist") { true })
        if (SetupPart.History in parts) put("history", dump(context, "matchday_history") { true })
    }.toString()

    /**
     * Wraps each value in a small object that records its type next to the value, so `load` can
     * call the matching typed setter.
     */
    private fun dump(context: Context, file: String, keep: (String) -> Boolean): JsonObject {
        val sp = context.getSharedPreferences(file, Context.MODE_PRIVATE)
        return buildJsonObject {
            // Null values and types outside the listed cases are dropped, so they produce no entry
            // at all.
            for ((k, v) in sp.all) if (keep(k) && v != null) when (v) {
                is Boolean -> put(k, buildJsonObject { put("", ""); put("", v) })
                is Int -> put(k, buildJsonObject { put("", ""); put("", v) })
                is Long -> put(k, buildJsonObject { put("", ""); put("", v) })
                is Float -> put(k, buildJsonObject { put("", ""); put("", v) })
                is String -> put(k, buildJsonObject { put("", ""); put("", v) })
                is Set<*> -> put(k, buildJsonObject {
                    // Set members are stored as strings through `toString()`, so `load` always
                    // restores them as a string set.
                    put("", "set"); put("", JsonArray(v.map { JsonPrimitive(it.toString()) }))
                })
                else -> {}
            }
        }
    }

    /** Write `json` into the preference files. */
    fun import(context: Context, json: String) {
        // A malformed string or a non-object root throws here and reaches the caller. Sections
        // missing from the blob leave their files untouched.
        val root = Json.parseToJsonElement(json) as JsonObject
        (root["prefs"] as? JsonObject)?.let { load(context, PREFS, it) }
        (root["watchlist"] as? JsonObject)?.let { load(context, "shedtv_watchlist", it) }
        (root["history"] as? JsonObject)?.let { load(context, "matchday_history", it) }
    }

    /**
     * Only writes keys found in the blob and never clears first, so existing keys that the blob
     * lacks survive the import.
     */
    private fun load(context: Context, file: String, values: JsonObject) {
        val ed = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
        // Each entry is handled on its own. A non-object entry or one with no value is skipped
        // rather than failing the whole import.
        for ((k, element) in values) {
            val entry = element as? JsonObject ?: continue
            val value = entry[""] ?: continue
            // The type tag picks the setter, and a tag that matches no branch writes nothing. A
            // numeric value that fails to parse throws, and `commit` is then never reached.
            when ((entry[""] as? JsonPrimitive)?.contentOrNull) {
                "" -> ed.putBoolean(k, (value as JsonPrimitive).booleanOrNull ?: false)
                "" -> ed.putInt(k, (value as JsonPrimitive).content.toInt())
                "" -> ed.putLong(k, (value as JsonPrimitive).content.toLong())
                "" -> ed.putFloat(k, (value as JsonPrimitive).content.toFloat())
                "" -> ed.putString(k, (value as JsonPrimitive).contentOrNull)
                "set" -> ed.putStringSet(k, (value as JsonArray).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }.toSet())
            }
        }
        // commit, not apply.
        ed.commit()
    }

    // ---
    // Crypto: a key derived from the code -> AES-256-GCM. Random salt + nonce travel with the blob.
    // ---

    private fun key(code: String, salt: ByteArray): SecretKeySpec {
        // The code is prefixed with "shedtv:" and stretched with the random salt over 60,000
        // iterations to 256 bits, giving an AES-256 key. The sender and receiver must agree on the
        // prefix, iteration count and length, or `open` fails.
        val spec = PBEKeySpec("shedtv:$code".toCharArray(), salt, 60_000, 256)
        return SecretKeySpec(SecretKeyFactory.getInstance("").generateSecret(spec).encoded, "AES")
    }

    fun seal(code: String, plain: String): String {
        // A fresh salt and nonce on every call mean that sealing the same blob twice gives
        // different output.
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key(code, salt), GCMParameterSpec(128, nonce))
        // Layout is salt(16) | nonce(12) | ciphertext with a 16-byte tag. A 100-byte plaintext
        // becomes 16+12+100+16 = 144 bytes, which is 192 Base64 characters.
        return Base64.encodeToString(salt + nonce + cipher.doFinal(plain.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Returns null both for a wrong code, which fails the GCM tag check, and for malformed input.
     * The receiver counts either case as a wrong code.
     */
    fun open(code: String, sealed: String): String? = runCatching {
        val all = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // Offsets mirror the layout in `seal`. Input shorter than 28 bytes makes `copyOfRange`
        // throw, which also ends as null.
        cipher.init(Cipher.DECRYPT_MODE, key(code, all.copyOfRange(0, 16)), GCMParameterSpec(128, all.copyOfRange(16, 28)))
        String(cipher.doFinal(all, 28, all.size - 28))
    }.getOrNull()

    /** A six-digit code. */
    fun newCode(): String = (100_000 + random.nextInt(900_000)).toString()

    /** This device's first non-loopback IPv4 address on the active network, if any. */
    fun localAddress(context: Context): String? {
        // Returns null when there is no active network or no link properties. IPv6 addresses are
        // skipped by the filter below.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return null
        val props = cm.getLinkProperties(network) ?: return null
        return props.linkAddresses.map { it.address }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }

    // ---
    // Discovery: Android's own mDNS, not a JmDNS dependency.
    // ---

    data class Found(val name: String, val host: String, val port: Int)

    /** Browses for `_shedtv._tcp` and calls back on the main thread as services appear and vanish. */
    class Finder(private val context: Context, private val onChange: (List<Found>) -> Unit) {
        /**
         * Keyed by service name, so a re-resolved service replaces its entry. Insertion order
         * keeps the list stable for the UI, and the map is only touched inside `main.post` blocks.
         */
        private val found = LinkedHashMap<String, Found>()
        /**
         * Kept so `stop` can pass the same listener object back to NSD.
         */
        private var listener: NsdManager.DiscoveryListener? = null
        /**
         * Released in `stop`; it is not reference counted, so one release frees it.
         */
        private var lock: WifiManager.MulticastLock? = null

        /**
         * Looked up on each access rather than stored.
         */
        private val nsd get() = context.getSystemService(Context.NSD_SERVICE) as NsdManager

        fun start() {
            // Multicast lock held for the duration of discovery so mDNS replies get through.
            val mcast = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createMulticastLock("shedtv-find")
            // Without reference counting, a single `release` in `stop` frees the lock however
            // often it was acquired.
            mcast.setReferenceCounted(false)
            // A failed acquire is ignored and discovery still starts.
            runCatching { mcast.acquire() }
            lock = mcast

            // The failure and state callbacks are empty, so a failed discovery simply never calls
            // `onChange`.
            val l = object : NsdManager.DiscoveryListener {
                override fun onStartDiscoveryFailed(s: String, e: Int) {}
                override fun onStopDiscoveryFailed(s: String, e: Int) {}
                override fun onDiscoveryStarted(s: String) {}
                override fun onDiscoveryStopped(s: String) {}
                // Each change emits a fresh copy of the values, so callers never hold the live
                // map.
                override fun onServiceLost(info: NsdServiceInfo) {
                    main.post {
                        found.remove(info.serviceName); onChange(found.values.toList())
                    }
                }
                // Every found service is resolved to get its host and port before it is shown.
                // Resolve failures are silently dropped.
                override fun onServiceFound(info: NsdServiceInfo) {
                    runCatching {
                        nsd.resolveService(info, object : NsdManager.ResolveListener {
                            override fun onResolveFailed(i: NsdServiceInfo, e: Int) {}
                            override fun onServiceResolved(resolved: NsdServiceInfo) {
                                // A resolved service with no host is never added.
                                val host = resolved.host?.hostAddress ?: return
                                main.post {
                                    found[resolved.serviceName] = Found(resolved.serviceName, host, resolved.port)
                                    onChange(found.values.toList())
                                }
                            }
                        })
                    }
                }
            }
            listener = l
            // Errors starting discovery are swallowed; the lock is still held until `stop`.
            runCatching { nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, l) }
        }

        /**
         * `found` is not cleared, so a later `start` reports old entries again until NSD reports
         * them lost.
         */
        fun stop() {
            listener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
            listener = null
            runCatching { lock?.release() }
        }
    }

    // ---
    // The TV side: a small HTTP server, gated on the code.
    // ---

    interface Listener {
        /** A decrypted settings blob arrived from a device. */
        fun onSetup(json: String)
        /** Someone typed a subscription in on their phone. */
        fun onPhoneSubscription(name: String, playlist: Boolean, server: String, username: String, password: String, epg: String)
        /**
         * `attempts` is the running total of wrong codes for this receiver, counted from 1.
         */
        fun onWrongCode(attempts: Int)
    }

    /**
     * The code is fixed for the receiver's lifetime; every endpoint compares against it.
     */
    class Receiver(private val context: Context, val code: String, private val listener: Listener) {
        /**
         * Zero until `start` binds the socket.
         */
        var port = 0
            private set
        private var server: ServerSocket? = null
        private var registration: NsdManager.RegistrationListener? = null
        /**
         * Only changed inside `synchronized(this)` in `badCode`.
         */
        private var wrong = 0
        /**
         * Written by `stop` from any thread and read by the accept loop and by connection threads,
         * hence volatile.
         */
        @Volatile private var closed = false

        /**
         * Binding to port 0 lets the system pick a free port. `port` is read back after the bind
         * so the NSD advert carries the real one.
         */
        fun start() {
            val s = ServerSocket()
            s.reuseAddress = true
            s.bind(InetSocketAddress(0))
            server = s
            port = s.localPort

            Thread({
                while (!closed) {
                    // `stop` closes the socket, `accept` throws, the result becomes null, and the
                    // loop ends.
                    val sock = runCatching { s.accept() }.getOrNull() ?: break
                    // One thread per connection. Exceptions from `handle` are swallowed, and the
                    // socket is closed afterwards either way.
                    Thread({
                        runCatching { handle(sock) }
                        runCatching { sock.close() }
                    }, "shedtv-transfer-conn").start()
                }
            }, "shedtv-transfer").start()

            // Advertise.
            val info = NsdServiceInfo().apply {
                // Falls back to "Android" when the model is null.
                serviceName = "ShedTV on ${Build.MODEL ?: "Android"}"
                serviceType = SERVICE
                setPort(this@Receiver.port)
            }
            val reg = object : NsdManager.RegistrationListener {
                override fun onRegistrationFailed(i: NsdServiceInfo, e: Int) {}
                override fun onUnregistrationFailed(i: NsdServiceInfo, e: Int) {}
                override fun onServiceRegistered(i: NsdServiceInfo) {}
                override fun onServiceUnregistered(i: NsdServiceInfo) {}
            }
            registration = reg
            // Registration errors are ignored; the server keeps listening even if it isn't
            // advertised.
            runCatching { (context.getSystemService(Context.NSD_SERVICE) as NsdManager).registerService(info, NsdManager.PROTOCOL_DNS_SD, reg) }
        }

        /**
         * `closed` is set first so handlers already running answer 410 and the accept loop exits
         * once the socket closes.
         */
        fun stop() {
            closed = true
            runCatching { server?.close() }
            registration?.let { runCatching { (context.getSystemService(Context.NSD_SERVICE) as NsdManager).unregisterService(it) } }
            registration = null
        }

        private fun handle(sock: Socket) {
            // A client silent for 15 seconds causes a timeout exception, which the connection
            // thread swallows, and the socket is then closed.
            sock.soTimeout = 15_000
            val input = BufferedInputStream(sock.getInputStream())
            // A connection that sends nothing, or a request line over the `readLine` limit, gets
            // no reply.
            val request = readLine(input) ?: return
            val headers = HashMap<String, String>()
            while (true) {
                // Header names are lowercased for lookup. Lines without a colon, or with one at
                // index 0, are ignored, and a repeated header keeps its last value.
                val h = readLine(input) ?: break
                if (h.isEmpty()) break
                val colon = h.indexOf(':')
                if (colon > 0) headers[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
            }
            // Missing or non-numeric lengths read no body. Larger values are capped, so
            // "Content-Length: 5000000" reads only 2,000,000 bytes.
            val length = (headers["content-length"]?.toIntOrNull() ?: 0).coerceAtMost(2_000_000)
            val body = ByteArray(length)
            var read = 0
            while (read < length) {
                // If the stream ends early the rest of `body` stays zero bytes; there is no error.
                val n = input.read(body, read, length - read)
                if (n < 0) break
                read += n
            }

            // A missing method becomes "" and a missing path becomes "/", so a bare request line
            // falls through to 404.
            val (method, rawPath) = request.split(*charArrayOf()).let { (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "/") }
            val path = rawPath.substringBefore('?')
            // With no '?' the query is empty and the map is empty.
            val query = parseForm(rawPath.substringAfter('?', ""))
            val out = sock.getOutputStream()

            // A closed receiver answers 410 rather than accepting a setup.
            if (closed) return reply(out, "410 Gone", "text/plain", "closed")

            when {
                method == "POST" && path == "/transfer" -> {
                    // The body is the sealed blob; the code never travels in a header or the URL.
                    val plain = open(code, String(body))
                    if (plain == null) {
                        badCode()
                        reply(out, "403 Forbidden", "text/plain", "wrong code")
                    } else {
                        reply(out, "", "text/plain", "")
                        // The reply is written before the listener is posted, so the sender's
                        // response does not wait on the import.
                        main.post { listener.onSetup(plain) }
                    }
                }
                method == "GET" && path == "/" -> {
                    // Only a request that carries the parameter counts toward the limit; one
                    // without it just gets the 403 page.
                    if (query[""] != code) {
                        if (query[""] != null) badCode()
                        reply(out, "403 Forbidden", "text/html", page("This link has expired. Open the code shown on your TV again.", null))
                    } else reply(out, "", "text/html", page(null, code))
                }
                method == "POST" && path == "/phone" -> {
                    // The code comes from the form body here, not from the URL.
                    val form = parseForm(String(body))
                    if (form[""] != code) {
                        badCode()
                        reply(out, "403 Forbidden", "text/html", page("That code isn't right. Scan the QR code on your TV again.", null))
                    } else {
                        // A missing or blank server field re-renders the form with the code and
                        // does not count as a wrong code.
                        val fail = form["server"]?.isBlank() ?: true
                        if (fail) {
                            reply(out, "", "text/html", page("Please fill in the server or playlist address.", code))
                        } else {
                            // Confirmation is sent before the listener runs; the form is not shown
                            // again because `page` gets a null code.
                            reply(out, "", "text/html", page("Sent! Look at your TV: ShedTV is connecting now. You can close this page.", null))
                            main.post {
                                listener.onPhoneSubscription(
                                    name = form["name"] ?: "",
                                    playlist = form["kind"] == "",
                                    server = form["server"] ?: "",
                                    username = form["username"] ?: "",
                                    password = form["password"] ?: "",
                                    epg = form[""] ?: "",
                                )
                            }
                        }
                    }
                }
                else -> reply(out, "404 Not Found", "text/plain", "not found")
            }
        }

        /**
         * May be reached from several connection threads at once; the synchronized increment gives
         * each one a distinct count.
         */
        private fun badCode() {
            // After five wrong codes the receiver stops.
            // Connections run on their own threads: the count goes up under a lock.
            val attempts = synchronized(this) { ++wrong }
            // Reports the count to the UI on the main thread, and does so on every wrong attempt.
            main.post { listener.onWrongCode(attempts) }
            // `stop` runs on the connection thread. Handlers already past their `closed` check
            // still finish.
            if (attempts >= 5) stop()
        }

        /**
         * Content-Length is the UTF-8 byte count, not the character count, so "é" counts as 2.
         * `Connection: close` matches the socket being closed after each request.
         */
        private fun reply(out: OutputStream, status: String, type: String, body: String) {
            val bytes = body.toByteArray()
            val head = "HTTP/1.1 $status\r\nContent-Type: $type; charset=utf-8\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
            out.write(head.toByteArray())
            out.write(bytes)
            out.flush()
        }
    }

    /**
     * Reads one byte at a time. At end of stream, partial data is returned and an empty line gives
     * null. Lines over 8192 bytes give null, which ends header parsing.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (line.size() == 0) null else line.toString()
            // The byte buffer is decoded with the platform default charset.
            if (b == '\n'.code) return line.toString().trimEnd(*charArrayOf())
            if (line.size() > 8192) return null
            line.write(b)
        }
    }

    /**
     * Pairs without '=' are dropped, and a repeated key keeps its last value. `URLDecoder` turns
     * '+' into a space, and a bad percent escape throws, which ends the connection with no reply.
     */
    private fun parseForm(query: String): Map<String, String> =
        query.split(*charArrayOf()).filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun esc(s: String) = s.replace("&", "").replace("<", "").replace("\"", "&quot;")

    /**
     * A null notice omits the message, and a null code omits the form, so error pages never carry
     * the code. The form embeds the code in a hidden field, which is how a phone post proves it
     * knows the code.
     */
    private fun page(notice: String?, code: String?): String {
        val msg = if (notice == null) "" else "<p class=\"m\">" + esc(notice) + ""
        val form = if (code == null) "" else """
            <p>Type your subscription details here and they'll appear on your TV. This page only works on your home Wi-Fi.</p>
            <form method="post" action="/phone"><input type="hidden" name="k" value="${esc(code)}">
            <label>Type</label><select name="kind" onchange="document.querySelectorAll('.xt').forEach(e=>e.style.display=this.value=='m3u'?'none':'block');document.querySelectorAll('.pl').forEach(e=>e.style.display=this.value=='m3u'?'block':'none')">
            <option value="xtream">Xtream login (server, username, password)</option><option value="m3u">M3U playlist address</option></select>
            <label>Name (optional)</label><input name="name" placeholder="e.g. Main subscription">
            <label>Server or playlist address</label><input name="server" inputmode="url" autocapitalize="off" autocorrect="off" placeholder="http://…">
            <div class="xt"><label>Username</label><input name="username" autocapitalize="off" autocorrect="off">
            <label>Password</label><input name="password" type="password"></div>
            <div class="pl x"><label>TV guide address (optional)</label><input name="epg" inputmode="url" autocapitalize="off" autocorrect="off"></div>
            <button type="submit">Send to my TV</button></form>
        """.trimIndent()
        // The page is plain concatenation: fixed head and style, then the optional message, then
        // the optional form.
        return """
            <!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
            <title>Set up ShedTV</title><style>
            body{background:#07090C;color:#F2F5F8;font:16px system-ui,sans-serif;margin:0;padding:22px}h1{font-size:24px;margin:0 0 6px}p{color:#C9D3DE}
            label{display:block;margin:14px 0 4px;color:#C9D3DE;font-size:14px}input,select{width:100%;box-sizing:border-box;padding:12px;border-radius:10px;border:1px solid #2A3540;background:#10151B;color:#F2F5F8;font-size:16px}
            button{margin-top:20px;width:100%;padding:14px;border:0;border-radius:12px;background:#44C470;color:#04130A;font-weight:700;font-size:16px}.m{background:#10151B;border:1px solid #44C470;border-radius:12px;padding:12px;color:#F2F5F8}
            .x{display:none}</style></head><body><h1>Set up ShedTV</h1>
        """.trimIndent() + msg + form + "</body></html>"
    }

    /** The sending side: send a collected blob to a receiver. Sealed first, so the code is the key. */
    fun send(target: Found, code: String, json: String): String? = runCatching {
        // Sealing happens before any network call, so only the sealed blob crosses the LAN.
        val sealed = seal(code, json)
        // Plain HTTP to the resolved host and port. Connect waits up to 8 s and reading up to 20
        // s; a timeout falls through to the "couldn't reach" message.
        val conn = (URL("http://${target.host}:${target.port}/transfer").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 8_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "text/plain")
        }
        // Writing the body sends the request, and `responseCode` then waits for the reply.
        conn.outputStream.use { it.write(sealed.toByteArray()) }
        // Null means success; any other result is a message to show. A receiver that has closed
        // answers 410 and lands in the generic branch.
        when (conn.responseCode) {
            200 -> null
            403 -> "That code isn't right. Check the code on the other screen."
            else -> "The other device said no (${conn.responseCode}). Is it still showing the code?"
        }
    }.getOrElse { "Couldn't reach the other device. Are both on the same Wi-Fi?" }
}
