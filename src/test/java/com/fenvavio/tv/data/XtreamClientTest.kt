package com.fenvavio.tv.data

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.panel.PanelServer

/** The real client against the stand-in panel, started in-process on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    private lateinit var panel: PanelServer

    @Before fun start() { panel = PanelServer().start() }

    @After fun stop() = panel.stop()

    /**
     * The user is always "demo"; only the password varies, so wrongPasswordIsRejected can pass a
     * bad one.
     */
    private fun client(password: String = "demo1234") = XtreamClient(Credentials(panel.baseUrl, "demo", password))

    /**
     * Sends a Range header only when range is given; the caller closes the response.
     */
    private fun fetch(url: String, range: String? = null) = XtreamClient.http.newCall(
        Request.Builder().url(url).apply { range?.let { header("Range", it) } }.build()
    ).execute()

    @Test fun signsInAndListsByCategory() = runBlocking {
        val c = client()
        val account = c.login()
        assertEquals("2", account.maxConnections)
        // Zero means the panel's clock and the device's agree.
        assertEquals(0L, account.serverOffsetMs)
        val sport = c.liveCategories().single { it.name == "Sport" }
        val channels = c.liveStreams()
        assertEquals(listOf("Sport One HD", "Sport One FHD"), channels.filter { it.categoryId == sport.id }.map { it.name })
        // Archive flags come as 1 and as "1"; both count.
        assertEquals(listOf("101", "103"), channels.filter { it.hasArchive }.map { it.streamId })
        // Logo URLs come back pointing at the panel's own base URL.
        assertTrue(channels.first().logo!!.startsWith(panel.baseUrl))
    }

    @Test fun wrongPasswordIsRejected() {
        val e = assertThrows(IOException::class.java) { runBlocking { client("nope").login() } }
        assertEquals("Login rejected. Check your username and password.", e.message)
        // A rejected sign-in fails other calls too, not only login.
        assertThrows(IOException::class.java) { runBlocking { client("nope").liveCategories() } }
    }

    @Test fun seriesInfoHasSeasonsWithEpisodesThatPlay() = runBlocking {
        val c = client()
        val show = c.series().single { it.name == "The Control Room" }
        val info = c.seriesInfo(show.id)
        // Seasons come keyed by number, in ascending order.
        assertEquals(listOf(1, 2), info.seasons.keys.toList())
        val episode = info.seasons.getValue(2).first()
        assertEquals("Breaking", episode.title)
        // "bytes=100-" asks for everything from byte 100 on. The 206 status and the Content-Range
        // show that an episode can be opened part-way.
        fetch(c.episodeUrl(episode.id, episode.ext), "bytes=100-").use { r ->
            assertEquals(206, r.code)
            assertTrue(r.header("Content-Range")!!.startsWith("bytes 100-"))
        }
    }

    @Test fun guideIsParsedAroundNow() = runBlocking {
        val guide = EpgRepository(RuntimeEnvironment.getApplication())
            .load(client(), "test", setOf("sport.one"), force = true) {}
        val entries = guide.getValue("sport.one")
        val now = System.currentTimeMillis()
        assertTrue(entries.any { it.isOn(now) })
        // The guide reaches back at least PAST_MS before now, so programmes that have just ended
        // are still listed.
        assertTrue(entries.first().start <= now - EpgRepository.PAST_MS)
        assertTrue(entries.any { " v " in it.title })
    }

    @Test fun catchUpAnswersOnlyArchiveChannels() = runBlocking {
        val c = client()
        // Catch-up starts are written in UTC in this pattern; a start two hours back is answered
        // for archive channels.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(System.currentTimeMillis() - 2 * 3_600_000))
        fetch(c.catchupUrl("101", start, 30, 0)).use { r ->
            assertEquals(200, r.code)
            // 0x47 is the MPEG-TS sync byte, so the body begins as a transport stream.
            assertEquals(0x47, r.body!!.byteStream().read())
        }
        fetch(c.catchupUrl("103", start, 30, 1)).use { assertEquals(200, it.code) }
        // 102 is not among the archive channels 101 and 103 listed in the first test, so the panel
        // answers 404.
        fetch(c.catchupUrl("102", start, 30, 0)).use { assertEquals(404, it.code) }
    }

    @Test fun m3uPlaylistSignsIn() = runBlocking {
        val url = "${panel.baseUrl}/get.php?username=demo&password=demo1234&type=m3u_plus&output=ts"
        // The playlist URL carries the username and password itself, so the Credentials fields are
        // empty and playlist is true.
        val c = XtreamClient(Credentials(url, "", "", playlist = true))
        c.login()
        val channels = c.liveStreams()
        assertEquals(6, channels.size)
        assertEquals("news.one", channels.first().epgId)
        // The XMLTV URL is built from the playlist URL's host and credentials.
        assertEquals("${panel.baseUrl}/xmltv.php?username=demo&password=demo1234", c.xmltvUrl())
    }
}
