package com.fenvavio.tv

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowStatFs
import stub.panel.PanelServer
import stub.playlist.DemoPlaylist
import stub.update.UpdateFeed
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.time.Duration

/**
 * The start command (README): the stand-in panel, update feed and demo playlist on 127.0.0.1 and the
 * app in its host, the real MainActivity as a TV launcher starts it. Plays the remote-control steps of -Dsteps (words:
 * DPAD_UP, DPAD_CENTER, BACK, MENU, ... a KeyEvent name without KEYCODE_; long:KEY for a held key;
 * text:WORDS typed into the focused field, "+" for a space; wait:MS; shot; and what the user does
 * outside the app: wifi:off / wifi:on, reopen, allow-installs) and writes the screen
 * as text and PNG into -Dout (default target/start) after a `shot` step and at the end.
 * Not part of `mvn test` by itself: run with -Dtest=Start (StartTest plays the README's steps).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = [Start.Installer::class])
open class Start {
    @get:Rule val rule = createEmptyComposeRule()

    private val out = File(System.getProperty("out") ?: "target/start")
    private var shots = 0
    /** The TV's remote: a real (non-virtual) D-pad device, which Compose needs to move the focus out of a text field. */
    private val remote = InputDeviceBuilder.newBuilder().setId(1).setName("Remote").setSources(InputDevice.SOURCE_DPAD).build()

    @Test
    fun start() {
        val panel = PanelServer(System.getProperty("panel.port")?.toInt() ?: 8680).also { it.start() }
        val feed = UpdateFeed().start()
        val demo = DemoPlaylist(panel).start()
        println("Stand-in panel: ${panel.baseUrl}, account demo / demo1234; update feed: ${feed.baseUrl}; demo playlist on 127.0.0.1:${DemoPlaylist.PORT}")
        val app = RuntimeEnvironment.getApplication()
        tvBox(app)
        addAacDecoder()
        forgetEarlierApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        val activity = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        launch.setClassName(activity.packageName, activity.name)
        var scenario = ActivityScenario.launch<MainActivity>(launch)
        try {
            settle()
            for (step in (System.getProperty("steps") ?: "").split(' ').filter { it.isNotBlank() }) {
                println("step: $step")
                when {
                    step == "shot" -> shot(scenario)
                    step == "wifi:off" || step == "wifi:on" -> wifi(app, on = step == "wifi:on")
                    // the app closed and opened again from the launcher; its data stays
                    step == "reopen" -> { scenario.close(); scenario = ActivityScenario.launch(launch) }
                    // the system's switch that lets the app install updates, turned on by the user
                    step == "allow-installs" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                    step.startsWith("wait:") -> settle(step.substringAfter(':').toLong())
                    step.startsWith("text:") -> rule.onNode(isFocused()).performTextInput(step.substringAfter(':').replace('+', ' '))
                    step.startsWith("long:") -> scenario.onActivity { press(it, step.substringAfter(':'), long = true) }
                    else -> scenario.onActivity { press(it, step, long = false) }
                }
                settle()
            }
            shot(scenario)
        } finally {
            scenario.close()
        }
        panel.stop()
        feed.stop()
        demo.stop()
    }

    private fun press(activity: MainActivity, name: String, long: Boolean) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        val down = SystemClock.uptimeMillis()
        // as a remote sends them: from a D-pad device, a held key repeating its DOWN
        fun send(action: Int, repeat: Int, flags: Int): Boolean {
            val event = KeyEvent(down, SystemClock.uptimeMillis(), action, code, repeat, 0, remote.id, 0, flags, InputDevice.SOURCE_DPAD)
            Shadow.extract<ShadowInputEvent>(event).setDevice(remote)
            return activity.dispatchKeyEvent(event)
        }
        // As the window does on a device: a D-pad key no view takes moves the focus.
        val direction = when (code) {
            KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
            KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
            KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
            else -> null
        }
        if (!send(KeyEvent.ACTION_DOWN, 0, 0) && direction != null) {
            val focused = activity.currentFocus
            if (focused != null) focused.focusSearch(direction)?.requestFocus(direction)
            else activity.window.decorView.restoreDefaultFocus()
        }
        if (long) {
            for (repeat in 1..3) {
                rule.mainClock.advanceTimeBy(250)
                send(KeyEvent.ACTION_DOWN, repeat, if (repeat == 1) KeyEvent.FLAG_LONG_PRESS else 0)
            }
        }
        send(KeyEvent.ACTION_UP, 0, 0)
    }

    /**
     * Lets the app settle: network work runs on other threads, its results reach the main thread.
     * The host's clocks move only when told: the compose clock (the app's delays) and the main
     * looper's (the player's thread) move on by what was slept.
     */
    private fun settle(ms: Long = (System.getProperty("settle") ?: "1500").toLong()) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            rule.waitForIdle()
            val slept = System.currentTimeMillis()
            Thread.sleep(50)
            val by = System.currentTimeMillis() - slept
            rule.mainClock.advanceTimeBy(by)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(by))
        }
        rule.waitForIdle()
    }

    /** The host as a TV box: out of touch mode, on Wi-Fi, with storage to spare. */
    private fun tvBox(app: Context) {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        wifi(app, on = true)
        // 32 GB free in the app's storage, where downloads and recordings go
        for (dir in listOf(app.dataDir, app.getExternalFilesDir(null)!!)) ShadowStatFs.registerStats(dir, 8_000_000, 8_000_000, 8_000_000)
    }

    /** The TV box's Wi-Fi (unmetered) connected, or gone: then the box has no network at all. */
    private fun wifi(app: Context, on: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (!on) return shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // its address on that network: this machine's own, so what the receive screen shows leads here
        NetworkInterface.networkInterfaces().toList().flatMap { it.interfaceAddresses }
            .firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }?.let { own ->
                shadowOf(cm).setLinkProperties(cm.activeNetwork,
                    LinkProperties().apply { addLinkAddress(LinkAddress("${own.address.hostAddress}/${own.networkPrefixLength}")) })
            }
    }

    private fun shot(scenario: ActivityScenario<MainActivity>) {
        out.mkdirs()
        shots++
        val name = "screen-%02d".format(shots)
        File(out, "$name.txt").writeText(rule.onRoot().printToString(Int.MAX_VALUE))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("wrote ${File(out, name).path}.txt and .png")
    }

    /** The TV box's installer: it installs a committed session and tells the session's receiver so, as a device does. */
    @Implements(PackageInstaller.Session::class)
    class Installer : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(statusReceiver: IntentSender) = statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null)
    }
}
