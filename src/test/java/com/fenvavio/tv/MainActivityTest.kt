/*
 * Launches MainActivity at 1280x720 landscape and drives the sign-in form through the visible
 * texts of its fields and buttons. The init block runs while the test object is built, before the
 * rule starts the activity, so each test begins with no earlier application data. The vm getter
 * asks ViewModelProvider for the AppViewModel the activity already holds, which lets the tests
 * check state behind the screen.
 */
package com.fenvavio.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.panel.PanelServer
import stub.playlist.DemoPlaylist

/** The app as the host starts it: MainActivity with no saved subscription, the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val panel = PanelServer().start()

    init { forgetEarlierApplication() }

    @After fun stop() = panel.stop()

    private val vm get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    private fun signIn(server: String) {
        rule.onNodeWithText("Add your subscription").assertExists()
        // An empty server skips typing, so the address field stays empty.
        if (server.isNotEmpty()) rule.onNodeWithText("Server address").performTextInput(server)
        rule.onNodeWithText("Username").performTextInput("demo")
        rule.onNodeWithText("Password").performTextInput("demo1234")
        rule.onNodeWithText("Sign in").performClick()
    }

    @Test fun signingInToTheStandInReachesHomeWithItsChannels() {
        signIn(panel.baseUrl)
        // Sign-in runs off the main thread, so this waits up to 20 seconds for Home instead of
        // checking at once.
        rule.waitUntil(20_000) { vm.screen == Screen.Home }
        // onNodeWithText matches the whole text by default, so the two leading spaces must match
        // the label exactly.
        rule.onNodeWithText("  HOME").assertExists()
        assertEquals(6, vm.allChannels.size)
        assertEquals(panel.baseUrl, vm.activeSubscription?.server)
    }

    @Test fun theDemoPlaylistSignsInWithNoAccountAndLiveTvListsItsChannels() {
        // The demo playlist runs beside the panel and is stopped in finally even when a step
        // fails.
        val demo = DemoPlaylist(panel).start()
        try {
            rule.onNodeWithText("M3U playlist").performClick()
            rule.onNodeWithText("Try demo playlist (no sign-up)").performClick()
            rule.onNodeWithText("Sign in").performClick()
            rule.waitUntil(20_000) { vm.screen == Screen.Home }
            assertEquals(true, vm.activeSubscription?.playlist)
            rule.onNodeWithText("Live TV").performClick()
            // The channel list fills in after loading, so this waits until a node shows that name.
            rule.waitUntil(20_000) { rule.onAllNodesWithText("World News 24").fetchSemanticsNodes().isNotEmpty() }
            assertEquals(6, vm.allChannels.size)
        } finally {
            demo.stop()
        }
    }

    @Test fun anEmptyServerLeavesTheLoginScreen() {
        // With no address the form must not move on: after the UI is idle the screen is still
        // Login.
        signIn("")
        rule.waitForIdle()
        assertEquals(Screen.Login, vm.screen)
        rule.onNodeWithText("Add your subscription").assertExists()
    }
}
