/*
 * Exercises DownloadManager, a process-wide object with its own worker thread, both through the
 * signed-in view model and directly with hand-built items. Items are queued with add or
 * downloadMovie. The worker picks them up, posts its updates to the main looper and stops once the
 * queue is empty, so tests wait by idling the main looper and must let the worker stop before the
 * next test starts. The tests cover the Wi-Fi-only hold, offline play, pause and resume with a
 * range request, a pause that races the worker, and failures that are not retried.
 */
package com.fenvavio.tv.download

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Credentials
import com.fenvavio.tv.data.XtreamClient
import com.fenvavio.tv.signedInViewModel
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stub.panel.PanelServer

/** Downloads from the stand-in panel (127.0.0.1), through the view model and DownloadManager. */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private lateinit var panel: PanelServer
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The movie URL for stream 202 as the real client builds it, computed on each read because
     * panel is set per test.
     */
    private val film202 get() = XtreamClient(Credentials(panel.baseUrl, "demo", "demo1234")).movieUrl("202", "ts")

    @Before fun start() {
        panel = PanelServer().start()
        DownloadManager.init(app)
        // The manager's state outlives each test, so any items left by an earlier one are cleared.
        DownloadManager.items.clear()
        // 8 GB free where downloads go (Robolectric reports none otherwise).
        ShadowStatFs.registerStats(DownloadManager.volumes().first().dir, 2_000_000, 2_000_000, 2_000_000)
    }

    @After fun stop() {
        // The worker leaves once the queue is empty; one left waiting on this test's main looper
        // would never wake in the next test's.
        waitForTheWorkerToLeave()
        DownloadManager.items.clear()
        panel.stop()
    }

    /**
     * The same loop as the shared waitFor, but its timeout message lists the queue.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out: ${DownloadManager.items}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Finds the worker by its thread name and returns once no such thread is alive.
     */
    private fun waitForTheWorkerToLeave() = waitFor { Thread.getAllStackTraces().keys.none { it.name == "shedtv-download" } }

    /**
     * A queued item with id "d1" that saves to "Static Run.ts"; doneBytes is how much of that file
     * counts as already downloaded.
     */
    private fun item(url: String, doneBytes: Long = 0) = DownloadItem(
        "d1", "movie", "h1", null, "Static Run", "", null, 0, 0, url, "ua", null,
        "Static Run.ts", "", 0, doneBytes, "queued", "", 0, 0, 0,
    )

    /**
     * Null once the item is gone.
     */
    private fun status(id: String) = DownloadManager.get(id)?.status

    @Test fun filmWaitsForWiFiThenDownloadsWholeAndPlaysOffline() {
        val vm = signedInViewModel(panel) { it.screen == Screen.Home }
        vm.library.loadMovies()
        waitFor { vm.library.movies.isNotEmpty() }
        val film = vm.library.movies.single { it.id == "201" }

        vm.downloadMovie(film)
        val d = DownloadManager.items.single()
        // Robolectric's network is mobile (metered): Wi-Fi only holds the download.
        waitFor { DownloadManager.waiting == "Waiting for Wi-Fi (Settings → Downloads to change)" }
        assertEquals("queued", status(d.id))

        vm.turnDownloadWifiOnly(false)
        waitFor { status(d.id) == "done" }
        // Compares the file with the bytes the panel serves for the same film, read straight from
        // its URL.
        val bytes = URL(vm.library.moviePlayable(film, true)!!.url).readBytes()
        val done = DownloadManager.get(d.id)!!
        assertArrayEquals(bytes, File(done.location).readBytes())
        assertEquals(bytes.size.toLong(), done.totalBytes)

        vm.playDownload(done)
        assertEquals(done.playUri, vm.library.playing?.url)
        assertTrue(done.playUri.startsWith("file://"))

        // With no network and a finished download, a start opens Downloads.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val offline = AppViewModel(app)
        // With the active network gone and a finished download present, a new view model starts on
        // Downloads in offline mode.
        assertEquals(Screen.Downloads, offline.screen)
        assertTrue(offline.offline)
    }

    @Test fun pausedDownloadResumesWithARangeRequestKeepingItsBytes() {
        DownloadManager.wifiOnly = false
        val whole = URL(film202).readBytes()
        val folder = DownloadManager.volumes().first().dir.path
        // 10,000 bytes already on disk from before the pause (marked, so a restart from 0 would show).
        val kept = ByteArray(10_000) { 7 }
        File(folder, "Static Run.ts").writeBytes(kept)
        // Added with doneBytes set to the kept size, then paused at once.
        DownloadManager.add(item(film202, doneBytes = kept.size.toLong()), folder)
        DownloadManager.pause("d1")
        // Lets pending main-looper work run so the pause settles.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals("paused", status("d1"))
        // Pausing leaves the partial file as it was.
        assertEquals(kept.size.toLong(), File(folder, "Static Run.ts").length())

        DownloadManager.resume("d1")
        waitFor { status("d1") == "done" }
        val file = File(DownloadManager.get("d1")!!.location).readBytes()
        // The file is the 10,000 kept bytes followed by the film from byte 10,000 on, so the
        // resume asked only for the missing range and appended it. A restart from zero would put
        // real stream bytes where the 7s are.
        assertArrayEquals(kept + whole.copyOfRange(kept.size, whole.size), file)
        assertEquals(whole.size.toLong(), DownloadManager.get("d1")!!.totalBytes)
    }

    @Test fun aPauseJustAfterTheWorkerPickedTheItemKeepsItPaused() {
        DownloadManager.wifiOnly = false
        val folder = DownloadManager.volumes().first().dir.path
        DownloadManager.add(item(film202), folder)
        // The main looper holds the worker's look at the queue and the service update: once both
        // ran, the worker has picked the item, and the pause comes before its next step runs.
        Thread.sleep(300)
        // Runs exactly two tasks rather than idling, so the worker's later steps stay behind the
        // pause.
        repeat(2) { shadowOf(Looper.getMainLooper()).runOneTask() }
        DownloadManager.pause("d1")
        waitForTheWorkerToLeave()
        assertEquals("paused", status("d1"))
        // No bytes reached the file.
        assertEquals(0L, File(folder, "Static Run.ts").length())
    }

    @Test fun refusedOrTooBigDownloadsFailWithoutRetrying() {
        DownloadManager.wifiOnly = false
        val folder = DownloadManager.volumes().first().dir.path
        // Stream 999 is not served, so the panel answers 404.
        DownloadManager.add(item(film202.replace("202.ts", "999.ts")), folder)
        waitFor { status("d1") == "failed" }
        assertEquals("The provider refused this download (HTTP 404)", DownloadManager.get("d1")!!.message)

        // Deleted first because the next item reuses the id "d1".
        DownloadManager.delete("d1")
        // Shrinks the reported free space so that the next download is refused.
        ShadowStatFs.registerStats(folder, 100, 100, 100)
        DownloadManager.add(item(film202), folder)
        waitFor { status("d1") == "failed" }
        assertTrue(DownloadManager.get("d1")!!.message.startsWith("Not enough space"))
    }
}
