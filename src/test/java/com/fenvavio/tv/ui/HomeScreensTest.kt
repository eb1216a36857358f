/*
 * Renders HomeScreen, CategoriesScreen and WatchlistScreen for a view model signed in to a
 * PanelServer with its guide loaded, plus one test on a Watchlist alone. Fixtures come from the
 * panel's guide at run time: the first " v " programme on Sport One HD that has not ended, and its
 * home team from TeamsCatalog. Following that team, through the view model or by a tick on the
 * Watchlist screen, must put the match on Home, where OK plays its channel. Hiding and reordering
 * categories must change the lists, and a reset must restore them.
 */
package com.fenvavio.tv.ui

import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.Watchlist
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.data.EpgEntry
import com.fenvavio.tv.data.TeamsCatalog
import com.fenvavio.tv.signedInViewModel
import com.fenvavio.tv.waitFor
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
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

/** Home, Categories and Watchlist with the real view model signed in to the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class HomeScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private lateinit var panel: PanelServer
    /**
     * Read on each use, since the Application is set up per test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { panel = PanelServer().start() }

    @After fun stop() = panel.stop()

    /** Signed in, with the panel's guide loaded. */
    private fun signedIn() = signedInViewModel(panel) { it.guide.isNotEmpty() }

    /** The panel's sport channel shows a fixture most of the time: the one on now, or else the next. */
    private fun nextFixture(vm: AppViewModel): EpgEntry {
        val now = System.currentTimeMillis()
        // first throws if no such programme is left in the loaded guide.
        return vm.programmesFor(vm.allChannels.first { it.name == "Sport One HD" })
            .first { it.end > now && " v " in it.title }
    }

    /**
     * The team whose name followed by " v " opens the title, which is the home side.
     */
    private fun homeTeam(e: EpgEntry) = TeamsCatalog.all.first { e.title.startsWith(it.name + " v ") }

    /**
     * Matches on now first, then those coming up.
     */
    private fun matches(vm: AppViewModel) = vm.watchlist.onNow + vm.watchlist.comingUp

    @Test fun followedMatchIsOnHomeAndOkPlaysItsChannel() {
        val vm = signedIn()
        val fixture = nextFixture(vm)
        vm.watchlist.toggleTeam(homeTeam(fixture))
        vm.refreshWatchlist()
        // Waits until the refresh has found the fixture.
        waitFor { matches(vm).any { it.entry == fixture } }
        // The fixture counts as on now only if it is airing at this moment; otherwise it is among
        // the coming-up matches.
        assertEquals(fixture.isOn(System.currentTimeMillis()), vm.watchlist.onNow.any { it.entry == fixture })
        // The test expects the fixture to head the joined list.
        val match = matches(vm).first()
        assertEquals(fixture, match.entry)

        rule.setContent { HomeScreen(vm) }
        // The first match card takes the focus; OK on it plays the match's channel.
        rule.waitUntil(5_000) { rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(isFocused()).assert(hasText(fixture.title))
        // A down and an up at the same time make one OK press.
        val t = SystemClock.uptimeMillis()
        rule.activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        rule.activity.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 0))
        // Checked once the press has settled: the player opens on the match's channel.
        rule.runOnIdle {
            assertEquals(Screen.Player, vm.screen)
            assertEquals(match.channel.uid, vm.currentChannel?.uid)
        }
    }

    @Test fun hiddenCategoryLeavesTheLiveListAndComesBackOnReset() {
        val vm = signedIn()
        rule.setContent { CategoriesScreen(vm) }
        rule.onNodeWithText("Sport").performClick()
        // The first ▼ on the screen.
        rule.onAllNodesWithText("▼")[0].performClick()
        rule.runOnIdle {
            assertTrue(vm.categoryList.none { it.name == "Sport" })
            assertTrue(vm.shownChannels.none { it.name.startsWith("Sport") })
            // Sport is gone from categoryList, and its channels from shownChannels, yet
            // orderedCategories still lists it, now ahead of News.
            assertEquals(listOf("Sport", "News", "Kids", "Adult"), vm.orderedCategories.map { it.name })
        }
        // The reset makes every category visible again and restores the provider's order, with
        // News first.
        rule.onNodeWithText("↺  Show all, in the provider's order").performClick()
        rule.runOnIdle {
            assertTrue(vm.categoryList.any { it.name == "Sport" })
            assertEquals(listOf("News", "Sport", "Kids", "Adult"), vm.orderedCategories.map { it.name })
        }
    }

    @Test fun teamTickedOnWatchlistIsSavedAndShowsOnHome() {
        val vm = signedIn()
        val fixture = nextFixture(vm)
        val team = homeTeam(fixture)
        // Compose state, so setting it switches the one setContent call from WatchlistScreen to
        // HomeScreen; the rule allows setContent only once per test.
        var home by mutableStateOf(false)
        rule.setContent { if (home) HomeScreen(vm) else WatchlistScreen(vm) }
        // The first league's first team takes the focus.
        rule.waitUntil(5_000) { rule.onAllNodes(isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Focus starts on the first team of the first league.
        rule.onNode(isFocused()).assert(hasText(TeamsCatalog.leagues[0].teams[0].name))

        // The index of the league holding the team, used to pick its row among the scrollable
        // nodes.
        val league = TeamsCatalog.leagues.indexOfFirst { team in it.teams }
        // The league's row into view on the page, then the team into view in its row.
        rule.onAllNodes(hasScrollToIndexAction())[league].performScrollTo()
            .performScrollToIndex(TeamsCatalog.leagues[league].teams.indexOf(team))
        rule.onNodeWithText(team.name).performClick()
        // A new Watchlist reads the team back, so the tick was saved and not only held in memory.
        assertTrue(Watchlist(app, MainScope()).hasTeam(team))

        // Waits, with no refreshWatchlist call from the test, until the ticked team's fixture is
        // among the view model's matches.
        waitFor { matches(vm).any { it.entry == fixture } }
        home = true
        rule.onNodeWithText(fixture.title).assertExists()
    }

    @Test fun aMatchOnTwoGuideChannelsKeepsEveryOtherFeedAsAnAlternative() = runBlocking {
        val now = System.currentTimeMillis()
        // A match that began a minute ago and runs for another hour, so it is on now.
        val match = EpgEntry("Leeds Rhinos v Wigan Warriors", "", now - 60_000, now + 3_600_000)
        // Each channel is named "Sport <id>" and has the guide id epg.
        fun channel(id: String, epg: String) = Channel(id, id.toInt(), "Sport $id", null, null, epg, false)
        // Follows words rather than a team; "Leeds Rhinos" matches the title.
        val list = Watchlist(app, MainScope()).apply { addWords("Leeds Rhinos") }
        // The guide's "b" group has two channels: both stay feeds of the one row.
        list.refresh(listOf(channel("1", "a"), channel("2", "b"), channel("3", "b")),
            mapOf("a" to listOf(match), "b" to listOf(match)), emptySet())
        // One row for the one match, which is on now.
        val row = list.onNow.single()
        // Sorted, so the check holds whichever of the three channels leads the row.
        assertEquals(listOf("1", "2", "3"), (listOf(row.channel) + row.alternatives).map { it.streamId }.sorted())
    }
}
