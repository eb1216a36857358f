package com.fenvavio.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import com.fenvavio.tv.data.Credentials
import com.fenvavio.tv.data.Prefs
import com.fenvavio.tv.data.Subscription
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.panel.PanelServer

/** Runs the main looper (where the view model resumes and the recorder and player report) until [done] holds. */
fun waitFor(timeoutMs: Long = 20_000, why: () -> String = { "timed out" }, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end, why)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The real view model started with the stand-in [panel] as its saved subscription, once [ready] holds. */
fun signedInViewModel(panel: PanelServer, ready: (AppViewModel) -> Boolean): AppViewModel {
    val app = RuntimeEnvironment.getApplication()
    Prefs(app).subscriptions = listOf(Subscription("a", "Panel", panel.baseUrl, "demo", "demo1234"))
    return AppViewModel(app).also { vm -> waitFor(why = { "not ready: screen ${vm.screen}, ${vm.guideStatus}" }) { ready(vm) } }
}

/** The real view model with the stand-in [panel] added as a new subscription, once [ready] holds. */
fun savedViewModel(panel: PanelServer, ready: (AppViewModel) -> Boolean): AppViewModel =
    AppViewModel(RuntimeEnvironment.getApplication()).also { vm ->
        vm.saveSubscription("Stand-in", Credentials(panel.baseUrl, "demo", "demo1234"))
        waitFor { ready(vm) }
    }

/** The PlayerView under [v], where a player screen's AndroidView puts it. */
fun playerView(v: View): PlayerView? = v as? PlayerView
    ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { playerView(g.getChildAt(it)) } }
