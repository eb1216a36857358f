package com.fenvavio.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stub.panel.PanelServer
import stub.update.UpdateFeed
import java.io.File

/**
 * The start command (README): the stand-in panel and update feed on 127.0.0.1 and the app in its
 * host, the real MainActivity as a TV launcher starts it. Plays the remote-control steps of -Dsteps (words:
 * DPAD_UP, DPAD_CENTER, BACK, MENU, ... a KeyEvent name without KEYCODE_; long:KEY for a held key;
 * text:WORDS typed into the focused field, "+" for a space; wait:MS; shot) and writes the screen
 * as text and PNG into -Dout (default target/start) after a `shot` step and at the end.
 * Not part of `mvn test`: run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    private val out = File(System.getProperty("out") ?: "target/start")
    private var shots = 0

    @Test
    fun start() {
        val panel = PanelServer(System.getProperty("panel.port")?.toInt() ?: 8680).also { it.start() }
        val feed = UpdateFeed().start()
        println("Stand-in panel: ${panel.baseUrl}, account demo / demo1234; update feed: ${feed.baseUrl}")
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.packageName)
        val activity = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo
        ActivityScenario.launch<MainActivity>(launch.setClassName(activity.packageName, activity.name)).use { scenario ->
            settle()
            for (step in (System.getProperty("steps") ?: "").split(' ').filter { it.isNotBlank() }) {
                println("step: $step")
                when {
                    step == "shot" -> shot(scenario)
                    step.startsWith("wait:") -> settle(step.substringAfter(':').toLong())
                    step.startsWith("text:") -> rule.onNode(isFocused()).performTextInput(step.substringAfter(':').replace('+', ' '))
                    step.startsWith("long:") -> scenario.onActivity { press(it, step.substringAfter(':'), long = true) }
                    else -> scenario.onActivity { press(it, step, long = false) }
                }
                settle()
            }
            shot(scenario)
        }
        panel.stop()
        feed.stop()
    }

    private fun press(activity: MainActivity, name: String, long: Boolean) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $name" }
        val down = SystemClock.uptimeMillis()
        // as a remote sends them: from a D-pad device, a held key repeating its DOWN
        fun send(action: Int, repeat: Int, flags: Int) = activity.dispatchKeyEvent(
            KeyEvent(down, SystemClock.uptimeMillis(), action, code, repeat, 0, 0, 0, flags, InputDevice.SOURCE_DPAD))
        send(KeyEvent.ACTION_DOWN, 0, 0)
        if (long) {
            for (repeat in 1..3) {
                rule.mainClock.advanceTimeBy(250)
                send(KeyEvent.ACTION_DOWN, repeat, if (repeat == 1) KeyEvent.FLAG_LONG_PRESS else 0)
            }
        }
        send(KeyEvent.ACTION_UP, 0, 0)
    }

    /** Lets the app settle: network work runs on other threads, its results reach the main thread. */
    private fun settle(ms: Long = (System.getProperty("settle") ?: "1500").toLong()) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            rule.waitForIdle()
            Thread.sleep(50)
        }
        rule.waitForIdle()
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
}
