/*
 * Exercises the live and catch-up players of a real AppViewModel against a local PanelServer,
 * checking stream URLs, remote-key handling, the rewind buffer and the move to a channel's next
 * source. signIn adds an AAC decoder before starting the panel, and stop releases the live player
 * before stopping the panel. Tests open the player through play, which selects the channel's
 * category first, and drive it through press, which sends real key-down and key-up events to the
 * activity. waitFor combines Compose idling, main-looper time and real sleeps, because playback
 * advances on more than one clock.
 */
package com.fenvavio.tv.ui

import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.media3.common.Player
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.addAacDecoder
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.playerView
import com.fenvavio.tv.savedViewModel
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

/** The live and catch-up players with the real view model and LivePlayback, against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var panel: PanelServer
    private lateinit var vm: AppViewModel

    @Before fun signIn() {
        addAacDecoder()
        panel = PanelServer().start()
        vm = savedViewModel(panel) { it.channels.isNotEmpty() }
    }

    @After fun stop() {
        vm.live.release()
        panel.stop()
    }

    /**
     * single fails the test if no channel, or more than one, has the id.
     */
    private fun channel(id: String) = vm.channels.single { it.streamId == id }

    /**
     * The live URL the tests expect: base URL, the live path of the account, then the stream id
     * with .ts.
     */
    private fun live(id: String) = "${panel.baseUrl}/live/demo/demo1234/$id.ts"

    /** Opens the player on [channel] from its category, as Live TV does. */
    private fun play(channel: Channel) {
        // categoryId!! throws for a channel with no category; selecting it gives Down a list of
        // channels to move through.
        vm.selectCategory(channel.categoryId!!)
        vm.play(channel)
        rule.setContent { PlayerScreen(vm) }
        rule.waitForIdle()
    }

    private fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The condition is checked before each round, so one that already holds returns at once;
        // the assert fails after timeoutMs of wall time, 20 s by default.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            rule.waitForIdle()
            // The player's thread runs on the host's clock, which moves only when told to.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    private fun press(code: Int) {
        val t = SystemClock.uptimeMillis()
        // Down and up share one timestamp and a repeat count of zero, making a single short press
        // rather than a hold.
        rule.activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        rule.activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        rule.waitForIdle()
    }

    @Test fun playingAChannelStartsItsLiveStreamWithTheSubscriptionsAgent() {
        // The agent is set before play, so the new stream's rewind buffer is opened with it.
        vm.updateActive(userAgent = "StandInTest/1.0")
        val news = channel("101")
        play(news)
        assertEquals(live("101"), vm.live.currentUrl)
        assertEquals(news.uid, vm.live.currentStreamId)
        assertEquals("StandInTest/1.0", vm.live.timeshift.userAgent)
        // The stand-in answered: its stream fills the rewind buffer.
        waitFor { vm.live.timeshift.liveEdge > 0 }
    }

    @Test fun downZapsToTheNextChannelOfTheCategory() {
        play(channel("101"))
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Down moves from 101 to 102, the next channel of the same category, and retunes the live
        // URL to match.
        assertEquals("102", vm.currentChannel?.streamId)
        assertEquals(live("102"), vm.live.currentUrl)
    }

    @Test fun rewindReplaysTheBufferAndStepsForwardBackToLive() {
        play(channel("103"))
        assertTrue(vm.live.isRecording())
        // More than 21 s must be buffered before the two Left presses, so that they can land over
        // 20 s behind live.
        waitFor(40_000) { vm.live.timeshift.maxBehindMs > 21_000 }
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(vm.live.timeshift.openTarget > 20_000)
        rule.onNodeWithText("behind live", substring = true).assertExists()
        waitFor { vm.live.player.playbackState == Player.STATE_READY }
        // Right from the buffer returns to live, which sets openTarget back to -1 and shows the
        // LIVE label.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(-1L, vm.live.timeshift.openTarget)
        rule.onNodeWithText("LIVE").assertExists()
    }

    @Test fun aChannelWhoseUrlFailsMovesOnToItsNextSource() {
        // A stream the panel no longer has, with the guide id of Sport One HD and FHD.
        val gone = Channel("999", 9, "Sport One", null, "2", "sport.one", false)
        play(gone)
        assertEquals(live("999"), vm.live.currentUrl)
        // Up to 40 s is allowed for the failing stream to be given up and stream 103, which has
        // the same guide id, to take over.
        waitFor(40_000) { vm.live.currentUrl == live("103") }
        // Only the URL changes: the current channel stays the one that was asked for.
        assertEquals(gone, vm.currentChannel)
    }

    @Test fun aCatchUpProgrammeOpensItsTimeshiftUrl() {
        val news = channel("101")
        val now = System.currentTimeMillis()
        // The programme ran from two hours ago to one hour ago, so it lies wholly in the past.
        vm.playCatchup(news, EpgEntry("Earlier", "", now - 2 * 3_600_000, now - 3_600_000), Screen.Live)
        rule.setContent { CatchupScreen(vm) }
        rule.waitForIdle()
        // The player is read from the PlayerView found in the activity's view tree.
        val player = playerView(rule.activity.window.decorView)!!.player!!
        val uri = player.currentMediaItem!!.localConfiguration!!.uri.toString()
        // Only the start and end are checked, since the middle of the path holds the programme's
        // time, which depends on now.
        assertTrue(uri, uri.startsWith("${panel.baseUrl}/timeshift/demo/demo1234/") && uri.endsWith("/101.ts"))
        waitFor { player.playbackState == Player.STATE_READY }
    }
}
