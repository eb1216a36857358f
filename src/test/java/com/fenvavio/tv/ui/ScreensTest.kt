/*
 * Drives the main screens of a signed-in AppViewModel against a local PanelServer: the nav rail,
 * Live TV with favourites, search, Kids mode setup and display settings. start requires sign-in to
 * land on Home and turns preview off before any test composes. Each test composes one screen, acts
 * through clicks or key input, then checks the view model's state, and for settings the stored
 * Prefs too. waitForText polls the semantics tree for up to 20 s, because channel and search data
 * arrive asynchronously.
 */
package com.fenvavio.tv.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.input.key.Key
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.signedInViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stub.panel.PanelServer

/** The screens with the real view model, signed in to the stand-in panel on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var panel: PanelServer
    private lateinit var vm: AppViewModel

    @Before fun start() {
        panel = PanelServer().start()
        // The lambda is a condition on the view model, that the screen has left Loading; the next
        // line then requires that screen to be Home.
        vm = signedInViewModel(panel) { it.screen != Screen.Loading }
        assertEquals(Screen.Home, vm.screen)
        vm.turnPreview(false)
    }

    @After fun stop() = panel.stop()

    /**
     * hasText matches the whole text here, not a part of it; any matching node ends the wait.
     */
    private fun waitForText(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun navRailMovesBetweenTheMainScreens() {
        rule.setContent { NavRail(vm, vm.screen) }
        // Home comes last, so the rail ends on the screen that start left it on.
        for ((label, screen) in listOf("Live TV" to Screen.Live, "Search" to Screen.Search, "Settings" to Screen.Settings, "Home" to Screen.Home)) {
            rule.onNodeWithText(label).performClick()
            assertEquals(screen, vm.screen)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun liveTvListsACategorysChannelsAndHoldingOkMakesAFavourite() {
        rule.setContent { LiveTvScreen(vm) }
        // Lets the screen's own first focus request run before the test moves focus.
        rule.mainClock.advanceTimeBy(500)
        // Choosing Kids lists its channels; News One, from another category, must then have no
        // node.
        rule.onNodeWithText("Kids").performClick()
        waitForText("Cartoon Time")
        rule.onNodeWithText("News One").assertDoesNotExist()
        val cartoon = vm.allChannels.single { it.name == "Cartoon Time" }
        assertFalse(vm.isFavourite(cartoon))
        // Held OK (the remote's centre key) repeats its key-down; the repeat is the hold.
        val row = rule.onNode(hasText("Cartoon Time") and hasClickAction())
        // The row takes focus first so that the key events reach it; 1 000 ms of event time
        // between down and up makes the press a hold.
        row.requestFocus().performKeyInput {
            keyDown(Key.DirectionCenter); advanceEventTime(1_000); keyUp(Key.DirectionCenter)
        }
        assertTrue(vm.isFavourite(cartoon))
        // The star must be on the same row node as the channel's name.
        rule.onNode(hasText("Cartoon Time") and hasText("★")).assertExists()
    }

    @Test fun searchFindsAChannelAProgrammeAFilmAndASeries() {
        rule.setContent { SearchScreen(vm) }
        // world is searched twice, once expecting a channel and once a programme; every hit is
        // matched as a substring.
        for ((word, hit) in listOf("world" to "World News 24", "world" to "World Report", "signal" to "The Quiet Signal", "control" to "The Control Room")) {
            // The query is set on the UI thread, where the screen reads it.
            rule.runOnUiThread { vm.searchQuery = word }
            rule.waitUntil(20_000) { rule.onAllNodes(hasText(hit, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun kidsSetupKeepsTheTickedCategoriesAndKidsHomeShowsOnlyTheirChannels() {
        val kids = vm.categories.single { it.name == "Kids" }
        val sport = vm.categories.single { it.name == "Sport" }
        vm.navigate(Screen.KidsSetup)
        // One content block follows the navigation: the setup screen until Start is pressed, then
        // KidsHome.
        rule.setContent { if (vm.screen == Screen.KidsSetup) KidsSetupScreen(vm) else KidsHome(vm) }
        // Kids is ticked as a suggestion: untick it, tick Sport.
        rule.onNodeWithText("Kids").performClick()
        rule.onNodeWithText("Sport").performClick()
        // The button is scrolled into view first, since it may lie below the visible part of the
        // setup screen.
        rule.onNodeWithText("Start Kids mode").performScrollTo().performClick()
        // The ticked set holds only Sport, so Kids, ticked as a suggestion, was really removed.
        assertEquals(setOf(sport.id), vm.kidsLive)
        assertFalse(kids.id in vm.kidsLive)
        // The heading is matched exactly, so its two leading spaces are part of the text.
        waitForText("  WHAT DO YOU WANT TO WATCH?")
        // Sport One may show in several nodes or within longer text, hence substring and onFirst;
        // Cartoon Time, a Kids channel, must not show at all.
        rule.onAllNodesWithText("Sport One", substring = true).onFirst().assertExists()
        rule.onNodeWithText("Cartoon Time").assertDoesNotExist()
    }

    @Test fun displaySettingsReachTheViewModelAndPrefs() {
        // The tab is set before composing, so the screen opens on it.
        vm.settingsTab = 5 // Display
        rule.setContent { SettingsScreen(vm) }
        rule.onNodeWithText("Largest").performScrollTo().performClick()
        rule.onNodeWithText("In menus").performScrollTo().performClick()
        // A new Prefs on the same application reads what was stored, not only the view model's
        // copy.
        val prefs = Prefs(RuntimeEnvironment.getApplication())
        // Largest becomes a text scale of 1.3 and In menus becomes the clock mode menus, both in
        // the view model and in Prefs.
        assertEquals(1.3f, vm.textScale)
        assertEquals(1.3f, prefs.textScale)
        assertEquals("menus", vm.clockMode)
        assertEquals("menus", prefs.clock)
    }
}
