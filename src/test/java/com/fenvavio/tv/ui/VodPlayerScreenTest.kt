package com.fenvavio.tv.ui

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Episode
import com.fenvavio.tv.data.SeriesItem
import com.fenvavio.tv.data.VodItem
import com.fenvavio.tv.playerView
import com.fenvavio.tv.savedViewModel
import com.fenvavio.tv.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.panel.PanelServer
import java.time.Duration

/** The film/episode player with the real view model and Library against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class VodPlayerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var panel: PanelServer
    private lateinit var vm: AppViewModel

    @Before fun signIn() {
        // The player caches the codec list process-wide: each test here starts from the host's (none).
        MediaCodecUtil.clearDecoderInfoCache()
        panel = PanelServer().start()
        vm = savedViewModel(panel) { it.channels.isNotEmpty() }
    }

    @After fun stop() {
        // The codec list cached here is dropped, so a later test can add codecs.
        MediaCodecUtil.clearDecoderInfoCache()
        panel.stop()
    }

    /** Opens the player as ScreenFor does, on what vm.playVod chose. */
    private fun open(): Player {
        rule.setContent { if (vm.screen == Screen.VodPlayer) VodPlayerScreen(vm) }
        rule.waitForIdle()
        return playerView(rule.activity.window.decorView)!!.player!!
    }

    private fun press(code: Int) {
        val t = SystemClock.uptimeMillis()
        rule.activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        rule.activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        rule.waitForIdle()
    }

    @Test fun aFilmPlaysFromItsSavedPositionAndSavesWhereItWasLeft() {
        val film = VodItem("201", "Grey Horizon (2020)", null, null, "10", "ts", 0)
        // The stand-in's films are a 4 s clip; a ten-minute archive window of it stands in for the film.
        val long = vm.catchupUrl(vm.channels.single { it.streamId == "101" }, System.currentTimeMillis() - 3_600_000, 10, 0)!!
        vm.library.savePosition(vm.library.moviePlayable(film, false)!!, 90_000, 600_000)
        val p = vm.library.moviePlayable(film, false)!!
        assertEquals(90_000L, p.startAt)
        val from = vm.screen
        vm.playVod(p.copy(url = long))
        val player = open()
        waitFor { player.playbackState == Player.STATE_READY }
        assertTrue(player.currentPosition >= 90_000)
        // ▶ skips 30 s; Back leaves and the position is saved.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        waitFor { player.playbackState == Player.STATE_READY && player.currentPosition >= 120_000 }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(from, vm.screen)
        val saved = vm.library.resumePoint("movie", p.id)!!
        assertTrue("${saved.position}", saved.position >= 120_000)
        assertEquals(600_000.0, saved.duration.toDouble(), 1_000.0)
    }

    @Test fun theLastQueuedEpisodeEndingReturnsToTheSeries() {
        val show = SeriesItem("301", "The Control Room", null, "", "", "", null, "20", 0)
        val episodes = listOf(
            Episode("401", 1, 1, "Cold Open", "", "", null, "ts"),
            Episode("402", 1, 2, "Dead Air", "", "", null, "ts"),
        )
        vm.navigate(Screen.SeriesDetails)
        vm.playVod(vm.library.episodePlayable(show, episodes, 0, true)!!)
        val player = open()
        waitFor { player.playbackState == Player.STATE_READY }
        // The first episode (4 s) ends: the countdown to the next one starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { player.playbackState == Player.STATE_ENDED }
        rule.mainClock.advanceTimeBy(6_000)
        waitFor { vm.library.playing?.subtitle?.startsWith("S1 E2") == true }
        waitFor { player.playbackState == Player.STATE_READY }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitFor { vm.screen == Screen.SeriesDetails }
    }
}
