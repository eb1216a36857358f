/*
 * Runs the real AppViewModel under Robolectric against a PanelServer that is started before each
 * test and stopped after it. Each test saves subscriptions through Prefs and then builds a view
 * model, whose start-up sign-in runs on its own. The open helper waits until the screen leaves
 * Loading, and started also requires Home. Persistence is checked by building a second view model
 * on the same application, which must read back what the first one wrote.
 */
package com.fenvavio.tv

import com.fenvavio.tv.data.Credentials
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.Subscription
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.panel.PanelServer

/** The real AppViewModel against the stand-in panel, started in-process on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * Set in start before every test, so each test gets a fresh server and its own baseUrl.
     */
    private lateinit var panel: PanelServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { panel = PanelServer().start() }

    @After fun stop() = panel.stop()

    /**
     * The defaults give panel "a" on the running server with the demo account; passing playlist =
     * true makes the server string a playlist address instead of a panel address.
     */
    private fun sub(id: String = "a", server: String = panel.baseUrl, playlist: Boolean = false) =
        Subscription(id, "Panel $id", server, "demo", "demo1234", playlist = playlist)

    /** A new view model, once its start-up sign-in has finished. */
    private fun open() = AppViewModel(app).also { vm -> waitFor { vm.screen != Screen.Loading } }

    private fun started(vararg subs: Subscription): AppViewModel {
        Prefs(app).subscriptions = subs.toList()
        // The message goes first, so a failure prints the screen and error that were reached
        // instead of Home.
        return open().also { assertEquals(state(it), Screen.Home, it.screen) }
    }

    private fun state(vm: AppViewModel) = "screen ${vm.screen}, error ${vm.error}"

    @Test fun savedSubscriptionConnectsAtStart() {
        val vm = started(sub())
        // The order is checked as well as the names, so a sort or filter in the view model would
        // fail here.
        assertEquals(listOf("News", "Sport", "Kids", "Adult"), vm.categories.map { it.name })
        assertEquals(6, vm.allChannels.size)
        // "__all" is the selection the view model starts on, and the later tests return to it.
        assertEquals("__all", vm.selectedCategoryId)
        assertNull(vm.error)
    }

    @Test fun wrongPasswordStaysOnTheEditorWithThePanelsError() {
        val vm = open()
        assertEquals(Screen.Login, vm.screen)
        // The error is expected to start with the name given here ("Mine: ") and nothing may be
        // saved, so a rejected login leaves no subscription behind.
        vm.saveSubscription("Mine", Credentials(panel.baseUrl, "demo", "wrong"))
        waitFor { vm.screen != Screen.Loading }
        assertEquals(Screen.EditSubscription, vm.screen)
        assertEquals("Mine: Login rejected. Check your username and password.", vm.error)
        assertTrue(vm.subscriptions.isEmpty())
    }

    @Test fun favouritesSurviveANewViewModel() {
        val first = started(sub())
        val sport = first.allChannels.single { it.name == "Sport One HD" }
        first.toggleFavourite(sport)
        // The second view model is built on the same application, so it can only see the favourite
        // if toggleFavourite stored it.
        val second = open()
        assertTrue(second.isFavourite(sport))
        assertEquals(listOf("Sport One HD"), second.favouriteChannels().map { it.name })
    }

    @Test fun adultCategoryAsksForThePinOnceAPinIsSet() {
        val vm = started(sub())
        val adult = vm.categories.single { it.name == "Adult" }
        // The adult lock is on but no PIN is set yet, so the next selection must still go through.
        vm.turnLockAdult(true)
        // Without a PIN nothing is locked.
        vm.selectCategory(adult.id)
        assertEquals(adult.id, vm.selectedCategoryId)
        vm.selectCategory("__all")
        vm.setNewPin()
        // setNewPin takes the PIN twice, entered and then confirmed, so each onDone answers one
        // request.
        vm.pinRequest!!.onDone("1234")
        vm.pinRequest!!.onDone("1234")
        vm.lockAgain()
        assertTrue(vm.shownChannels.none { it.categoryId == adult.id })
        vm.selectCategory(adult.id)
        assertEquals("__all", vm.selectedCategoryId)
        // The prompt is kept so that, after the wrong "0000", the same request can be answered
        // again with the right PIN.
        val prompt = vm.pinRequest!!
        prompt.onDone("0000")
        assertEquals("__all", vm.selectedCategoryId)
        prompt.onDone("1234")
        assertEquals(adult.id, vm.selectedCategoryId)
        assertNull(vm.pinRequest)
    }

    @Test fun kidsModeShowsOnlyTheChosenCategories() {
        val vm = started(sub())
        val kids = vm.categories.single { it.name == "Kids" }
        assertEquals(setOf(kids.id), vm.suggestKids("Live"))
        // Only Kids is allowed and both other sets are empty, so a single channel is expected.
        vm.startKids(setOf(kids.id), emptySet(), emptySet())
        assertEquals(listOf("Cartoon Time"), vm.shownChannels.map { it.name })
        assertEquals(Screen.Home, vm.screen)
    }

    @Test fun switchingSubscriptionsReloadsTheChannels() {
        // The playlist subscription's server is a full get.php URL with type=m3u_plus on the same
        // server, so both subscriptions list the same six channels.
        val playlist = sub("b", "${panel.baseUrl}/get.php?username=demo&password=demo1234&type=m3u_plus", playlist = true)
        val vm = started(sub("a"), playlist)
        // Channels from the panel API carry no directUrl, while the playlist's must all point back
        // to the server.
        assertTrue(vm.allChannels.none { it.directUrl != null })
        vm.switchSubscription(playlist)
        waitFor { vm.screen != Screen.Loading }
        assertEquals(state(vm), Screen.Home, vm.screen)
        assertEquals("b", vm.activeSubscription?.id)
        assertEquals(6, vm.allChannels.size)
        assertTrue(vm.allChannels.all { it.directUrl!!.startsWith(panel.baseUrl) })
        assertEquals(listOf("News", "Sport", "Kids", "Adult"), vm.categories.map { it.name })
    }
}
