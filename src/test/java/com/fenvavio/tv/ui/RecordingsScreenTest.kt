package com.fenvavio.tv.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.record.RecorderManager
import com.fenvavio.tv.record.RecordingInfo
import com.fenvavio.tv.record.RecordingService
import com.fenvavio.tv.playerView
import com.fenvavio.tv.savedViewModel
import com.fenvavio.tv.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import stub.panel.PanelServer
import java.io.File
import java.time.Duration

/** Recording a channel of the stand-in panel for real, the recordings list and the recording player. */
@RunWith(RobolectricTestRunner::class)
class RecordingsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var panel: PanelServer
    private lateinit var vm: AppViewModel
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun signIn() {
        // The player caches the codec list process-wide: each test here starts from the host's (none).
        MediaCodecUtil.clearDecoderInfoCache()
        panel = PanelServer().start()
        vm = savedViewModel(panel) { it.channels.isNotEmpty() }
        RecorderManager.reload()
        // 4 GB free on the recording volume.
        ShadowStatFs.registerStats(vm.recordingVolume()!!.dir, 1_000_000, 1_000_000, 1_000_000)
    }

    @After fun stop() {
        // A recording left running would keep the recorder (a process-wide object) busy for later tests.
        RecorderManager.recordings.filter { it.active }.forEach { RecorderManager.stop(it.id) }
        // The codec list cached here is dropped, so a later test can add codecs.
        MediaCodecUtil.clearDecoderInfoCache()
        panel.stop()
    }

    /** Records News One from now for [ms], as the player's and the guide's Record do, until it finishes. */
    private fun record(ms: Long): RecordingInfo {
        vm.startRecording(vm.channels.single { it.streamId == "101" }, "Morning News", System.currentTimeMillis() + ms)
        val id = RecorderManager.recordings.first().id
        // Finished: published as such, and its job gone (which updates the service).
        waitFor { RecorderManager.get(id)?.active == false && RecorderManager.activeCount() == 0 }
        return RecorderManager.get(id)!!
    }

    private fun tile() = rule.onNode(hasText("Morning News") and hasClickAction())

    @Test fun aShortRecordingLeavesItsPartOnDiskIsCompleteAndPlaysBackThroughRecordingDataSource() {
        val rec = record(1_500)
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(RecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("complete", rec.status)
        val part = rec.parts.single()
        assertTrue(part.bytes > 0)
        assertEquals(part.bytes, File(rec.dir, part.file).length())

        vm.navigate(Screen.Recordings)
        rule.setContent { if (vm.screen == Screen.RecordingPlayer) RecordingPlayerScreen(vm) else RecordingsScreen(vm) }
        rule.onNodeWithText("Complete").assertExists()
        tile().performClick()
        assertEquals(Screen.RecordingPlayer, vm.screen)
        rule.waitForIdle()
        val player = playerView(rule.activity.window.decorView)!!.player!!
        assertEquals("recording://${rec.id}/0", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        waitFor { player.playbackState == Player.STATE_READY }
        // Played to its end, a finished recording goes back to the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        waitFor { vm.screen == Screen.Recordings }
    }

    @Test fun deletingARecordingTakesASecondHold() {
        val rec = record(500)
        rule.setContent { RecordingsScreen(vm) }
        tile().performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("Hold OK again to delete").assertExists()
        assertNotNull(RecorderManager.get(rec.id))
        tile().performSemanticsAction(SemanticsActions.OnLongClick)
        assertNull(RecorderManager.get(rec.id))
        waitFor { !rec.dir.exists() }
        rule.onNodeWithText("No recordings yet", substring = true).assertExists()
    }

    @Test fun aRecordingDeletedWhileItRecordsStaysGone() {
        vm.startRecording(vm.channels.single { it.streamId == "101" }, "Morning News", System.currentTimeMillis() + 60_000)
        val rec = RecorderManager.recordings.first()
        waitFor { RecorderManager.get(rec.id)!!.parts.isNotEmpty() }
        RecorderManager.delete(rec.id)
        // The job ends (publishing and writing its info a last time), then the folder goes.
        waitFor { !rec.dir.exists() }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(RecorderManager.get(rec.id))
        RecorderManager.reload()
        assertNull(RecorderManager.get(rec.id))
    }
}
