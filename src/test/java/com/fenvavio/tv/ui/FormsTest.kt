/*
 * Renders LoginScreen and PinPad on their own in a ComponentActivity and drives them by finding
 * text and clicking it. Their callbacks are captured in local variables for the assertions.
 */
package com.fenvavio.tv.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.fenvavio.tv.data.Credentials
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sign-in form and the PIN pad, on their own. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class FormsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test fun xtreamFormSendsItsFieldsOnlyOnceTheServerIsGiven() {
        var sent: Pair<String, Credentials>? = null
        rule.setContent { LoginScreen(title = "Add your subscription", onSubmit = { name, creds -> sent = name to creds }) }
        rule.onNodeWithText("Name (e.g. Main sub, Backup sub)").performTextInput(" Main sub ")
        rule.onNodeWithText("Username").performTextInput(" demo ")
        rule.onNodeWithText("Password").performTextInput("demo1234")
        rule.onNodeWithText("Sign in").performClick()
        // Without a server address, Sign in sends nothing.
        assertNull(sent)
        rule.onNodeWithText("Server address").performTextInput("http://127.0.0.1:8080 ")
        rule.onNodeWithText("Sign in").performClick()
        // The name, username and server come back trimmed.
        assertEquals("Main sub" to Credentials("http://127.0.0.1:8080", "demo", "demo1234"), sent)
    }

    @Test fun pinPadTakesFourDigitsAndBackCancels() {
        var pin: String? = null
        var cancelled = false
        rule.setContent { PinPad("Enter your PIN", onCancel = { cancelled = true }, onDone = { pin = it }) }
        // ⌫ removes the 9, so the digits entered are 1, 2, 3 and 4, and onDone fires with the
        // fourth.
        for (key in listOf("1", "9", "⌫", "2", "3", "4")) rule.onNodeWithText(key).performClick()
        assertEquals("1234", pin)
        assertFalse(cancelled)
        // Back goes through the activity's OnBackPressedDispatcher on the UI thread, and the PIN
        // pad answers it with onCancel.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        assertTrue(cancelled)
    }
}
