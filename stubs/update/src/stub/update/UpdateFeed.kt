// Stand-in for the app's update site (the manifest's updateSite meta-data), not the real service.
// It serves over HTTPS on 127.0.0.1 (JDK HttpsServer) version.json, naming the build of the APK it
// ships, and that APK. The APK (a real package archive of the app's package, one build higher), the
// throwaway TLS key for 127.0.0.1 and playlist-host.example (the demo playlist's stand-in,
// stubs/playlist, serves with it too) and the trust store the test JVM is given are all made at
// build time by tools/android.groovy in target/update-feed; no key is committed.
package stub.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateFeed(port: Int = PORT, dir: File = File("target/update-feed")) {
    private val apk = File(dir, "shedtv.apk").readBytes()
    private val server = httpsServer(port, dir, "update-feed") { route(it) }

    /** The build of the APK served, read from the archive itself (`aapt dump badging`). */
    val versionCode: Int = run {
        val p = ProcessBuilder("aapt", "dump", "badging", File(dir, "shedtv.apk").path).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        Regex("versionCode='(\\d+)'").find(out)?.groupValues?.get(1)?.toInt() ?: error("no versionCode in the APK: $out")
    }

    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}"

    fun start(): UpdateFeed {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        when {
            ex.requestMethod != "GET" -> send(ex, 405, "text/plain", "Method Not Allowed".toByteArray())
            path == "/version.json" ->
                send(ex, 200, "application/json", """{"versionCode":$versionCode,"apk":"$baseUrl/shedtv-$versionCode.apk"}""".toByteArray())
            path == "/shedtv-$versionCode.apk" -> send(ex, 200, "application/vnd.android.package-archive", apk)
            else -> send(ex, 404, "text/plain", "Not Found".toByteArray())
        }
    }

    companion object {
        /** The port of the manifest's updateSite (https://127.0.0.1:47443). */
        const val PORT = 47443
    }
}

/**
 * An HTTPS server on 127.0.0.1 with the throwaway key in [dir] (`server.p12`, made by
 * tools/android.groovy), answering each request with [route] on its own daemon threads.
 */
fun httpsServer(port: Int, dir: File, name: String, route: (HttpExchange) -> Unit): HttpsServer {
    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val keys = KeyStore.getInstance("PKCS12")
    File(dir, "server.p12").inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    kmf.init(keys, PASSWORD.toCharArray())
    server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
    server.createContext("/") { ex ->
        try {
            route(ex)
        } catch (e: IOException) {
            // The client went away mid-answer.
        } finally {
            ex.close()
        }
    }
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
    return server
}

fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
    ex.responseHeaders.set("Content-Type", type)
    ex.sendResponseHeaders(code, body.size.toLong())
    ex.responseBody.write(body)
}

private const val PASSWORD = "stand-in"

fun main(args: Array<String>) {
    val feed = UpdateFeed(args.getOrNull(0)?.toIntOrNull() ?: UpdateFeed.PORT, File(args.getOrNull(1) ?: "target/update-feed")).start()
    println("${feed.baseUrl} (build ${feed.versionCode})")
    Thread.currentThread().join()
}
