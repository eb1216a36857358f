/*
 * Shows GuideScreen for a view model signed in to a PanelServer with its guide loaded, and drives
 * it with remote key events. The expected programmes are read from the view model itself, so the
 * tests hold at whatever time they run: the programme on now, the next one, and one two hours back
 * on a catch-up channel. Selection is checked in the semantics tree as a selected node containing
 * the programme's title.
 */
package com.fenvavio.tv.ui

import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.signedInViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stub.panel.PanelServer

/** The guide with the real view model signed in to the stand-in panel and its generated XMLTV. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class GuideScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var panel: PanelServer
    private lateinit var vm: AppViewModel

    @Before fun signIn() {
        panel = PanelServer().start()
        // Set before signedInViewModel builds the view model.
        Prefs(RuntimeEnvironment.getApplication()).preview = false
        // Returns only once the guide has entries, so the grid has programmes to show.
        vm = signedInViewModel(panel) { it.guide.isNotEmpty() }
    }

    @After fun stop() = panel.stop()

    /** The guide on the News category (News One with catch-up, then World News 24), grid focused. */
    private fun openNews() {
        vm.selectCategory("1")
        rule.setContent { GuideScreen(vm) }
        // Keys sent before the grid takes focus would reach nothing.
        rule.waitUntil(5_000) { rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Fails unless exactly one News One programme covers t.
     */
    private fun newsOneAt(t: Long): EpgEntry =
        vm.programmesFor(vm.visibleChannels.single { it.name == "News One" }).single { it.start <= t && t < it.end }

    private fun assertSelected(p: EpgEntry) =
        rule.onNode(isSelected() and hasAnyDescendant(hasText(p.title, substring = true))).assertExists()

    /**
     * A down and an up with the same time make one press; waitForIdle lets focus and selection
     * settle before the next assertion.
     */
    private fun press(code: Int) {
        val t = SystemClock.uptimeMillis()
        rule.activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        rule.activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0))
        rule.waitForIdle()
    }

    @Test fun gridSelectsTheProgrammeOnNowAndRightMovesToTheNext() {
        openNews()
        val onNow = newsOneAt(System.currentTimeMillis())
        assertSelected(onNow)
        // another channel may show the same times: at least one node does
        rule.onAllNodesWithText("${formatTime(onNow.start)} – ${formatTime(onNow.end)}", useUnmergedTree = true).onFirst().assertExists()
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        // Right from the programme on now selects the one that starts where it ends.
        assertSelected(newsOneAt(onNow.end))
    }

    @Test fun okOnAPastProgrammeOfACatchUpChannelOpensCatchUp() {
        openNews()
        // ⏪ moves the window two hours back and selects the programme at its start.
        press(KeyEvent.KEYCODE_MEDIA_REWIND)
        // For example, at 14:17 the floor is 14:00, so the programme covering 12:00 is expected.
        val past = newsOneAt(floorHalfHour(System.currentTimeMillis()) - 7_200_000L)
        assertSelected(past)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(Screen.Catchup, vm.screen)
        val req = vm.catchup!!
        assertEquals("News One", req.channel.name)
        assertEquals(past.title, req.title)
        assertEquals(past.start, req.progStart)
        // returnTo records the screen that leaving catch-up goes back to.
        assertEquals(Screen.Guide, req.returnTo)
    }

    @Test fun emptyCategoryShowsItsMessageAndLeftOpensTheCategories() {
        // "__fav" has no channels for this view model, so the empty message shows.
        vm.selectCategory("__fav")
        rule.setContent { GuideScreen(vm) }
        rule.onNodeWithText("No channels in this category. Press ◀ to pick another category.").assertExists()
        rule.waitUntil(5_000) { rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Left from the empty grid opens the categories panel.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        rule.onNodeWithText("CATEGORIES").assertExists()
        assertTrue(vm.visibleChannels.isEmpty())
    }
}
