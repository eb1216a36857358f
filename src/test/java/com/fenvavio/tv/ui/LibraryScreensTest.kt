/*
 * Drives the film and series screens of a real AppViewModel signed in to a local PanelServer,
 * checking what each screen shows and what the library sets up for playback. Each test starts its
 * own PanelServer in signIn and stops it in stop, so no server state carries between tests.
 * Library picks the composable from vm.screen, so a navigate call, or a click that changes the
 * screen, swaps what is composed. Library data loads asynchronously, so each test waits on
 * vm.library fields before it queries nodes.
 */
package com.fenvavio.tv.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Credentials
import com.fenvavio.tv.savedViewModel
import com.fenvavio.tv.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.panel.PanelServer

/** The film and series screens with the real view model and Library, signed in to the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class LibraryScreensTest {
    @get:Rule val rule = createComposeRule()
    private lateinit var panel: PanelServer
    private lateinit var vm: AppViewModel

    @Before fun signIn() {
        panel = PanelServer().start()
        // The lambda passed to savedViewModel is a condition on the view model: here, that its
        // screen is no longer Screen.Loading.
        vm = savedViewModel(panel) { it.screen != Screen.Loading }
    }

    @After fun stop() = panel.stop()

    // The library screens as ScreenFor routes them.
    @Composable private fun Library() = when (vm.screen) {
        // Any other screen, Movies included, falls back to MoviesScreen, so the film test only has
        // to navigate to Movies before setContent.
        Screen.MovieDetails -> MovieDetailsScreen(vm)
        Screen.Series -> SeriesScreen(vm)
        Screen.SeriesDetails -> SeriesDetailsScreen(vm)
        else -> MoviesScreen(vm)
    }

    @Test fun filmCategoryListsItsFilmsAndOpeningOneShowsItsPlotThenPlays() {
        vm.navigate(Screen.Movies)
        rule.setContent { Library() }
        // The movie list fills after navigation; querying before that would find no category to
        // click.
        waitFor { vm.library.movies.isNotEmpty() }
        rule.onNodeWithText("Drama").performClick()
        rule.onAllNodesWithText("Harbour Lights (2015)").onFirst().assertIsDisplayed()
        // After Drama is chosen, a film of another category has no node at all, so the list is
        // filtered rather than merely scrolled out of view.
        rule.onAllNodesWithText("Grey Horizon (2020)").assertCountEquals(0)
        rule.onAllNodesWithText("The Quiet Signal").onFirst().performClick()
        // Opening a film fetches its info separately; the plot can only be shown once movieInfo is
        // non-null.
        waitFor { vm.library.movieInfo != null }
        rule.onNodeWithText("A radio operator hears a voice from her past.").assertIsDisplayed()

        rule.onNodeWithText("▶ Play").performClick()
        assertEquals(Screen.VodPlayer, vm.screen)
        // The URL is the panel's movie path for the signed-in account, ending in the film's stream
        // id and extension, 203.ts.
        assertEquals("${panel.baseUrl}/movie/demo/demo1234/203.ts", vm.library.playing?.url)
    }

    @Test fun seriesShowsItsSeasonsAndASecondSeasonsEpisodesWhichPlayWithTheRestQueued() {
        vm.navigate(Screen.Series)
        rule.setContent { Library() }
        waitFor { vm.library.series.isNotEmpty() }
        rule.onAllNodesWithText("The Control Room").onFirst().performClick()
        waitFor { vm.library.seriesInfo != null }
        rule.onNodeWithText("1. Cold Open").assertIsDisplayed()
        // Choosing Season 2 replaces season 1's episodes: Breaking appears and Cold Open no longer
        // has any node.
        rule.onNodeWithText("Season 2").performClick()
        rule.onNodeWithText("1. Breaking").assertIsDisplayed()
        rule.onAllNodesWithText("1. Cold Open").assertCountEquals(0)

        rule.onNodeWithText("1. Breaking").performClick()
        // Playing the first episode of season 2 queues only the episodes after it in that season;
        // the one queued entry has the subtitle S2 E2 · Sign Off.
        assertEquals(listOf("S2 E2 · Sign Off"), vm.library.playing?.upNext?.map { it.subtitle })
    }

    @Test fun resumePointSavedForAnEpisodeShowsOnItsTile() {
        // The resume point is set through the library before anything is composed, so the screen
        // shows it on its first frame.
        val lib = vm.library
        lib.loadSeries()
        waitFor { lib.series.isNotEmpty() }
        lib.showSeries(lib.series.first { it.name == "The Control Room" })
        waitFor { lib.seriesInfo != null }
        val season1 = lib.seriesInfo!!.seasons.getValue(1)
        // Index 1 of season 1 is its second episode, Dead Air; 754_000 ms is 12 min 34 s, which
        // the tile shows as Resume at 12:34, out of 2_760_000 ms (46 min).
        lib.savePosition(lib.episodePlayable(lib.openSeries!!, season1, 1, false)!!, 754_000, 2_760_000)
        vm.navigate(Screen.SeriesDetails)
        rule.setContent { Library() }
        rule.onNodeWithText("Resume at 12:34", substring = true).assertIsDisplayed()
        rule.onNodeWithText("▶ Resume S1 E2 · Dead Air").performClick()
        // The resume button starts playback at the saved position rather than at zero.
        assertEquals(754_000L, lib.playing?.startAt)
    }

    @Test fun playlistSubscriptionSaysItHasNoMovies() {
        vm.saveSubscription("Playlist", Credentials("${panel.baseUrl}/get.php?username=demo&password=demo1234&type=m3u_plus", "", "", playlist = true))
        // Saving another subscription sends the view model back through loading, so the test waits
        // again.
        waitFor { vm.screen != Screen.Loading }
        vm.navigate(Screen.Movies)
        rule.setContent { Library() }
        // A null status keeps the wait going as well, since null == false is false; only a
        // non-Loading message ends it.
        waitFor { vm.library.moviesStatus?.startsWith("Loading") == false }
        rule.onNodeWithText("Your provider has no movies on this account.").assertIsDisplayed()
    }
}
