/*
 * Shows a dimmed full-screen overlay with a keypad and collects a PIN of fixed length from
 * hardware number keys or from clickable tiles. Both input paths edit one remembered pin string
 * through the same local press and backspace logic. When the string reaches the set length it is
 * cleared and passed to onDone, while the ✕ tile and Back call onCancel. After a short delay,
 * focus is requested on the top-left tile so that D-pad navigation starts on the keypad.
 */
package com.fenvavio.tv.ui

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

/**
 * An on-screen PIN keypad. Takes focus on mount and reads number keys from the remote or
 * keyboard via [onPreviewKeyEvent]; the [FocusTile]s can also be clicked.
 */
@Composable
fun PinPad(
    title: String,
    length: Int = 4,
    onCancel: () -> Unit,
    onDone: (String) -> Unit,
) {
    // Keyed on title, so a new title starts with an empty PIN, while recomposition under the same
    // title keeps the digits typed so far.
    var pin by remember(title) { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    // Request focus shortly after the pad appears.
    LaunchedEffect(title) {
        // The 60 ms wait gives the tile holding the requester time to be composed and attached,
        // and runCatching swallows any failure from requestFocus.
        delay(60)
        runCatching { focusRequester.requestFocus() }
    }
    // Back cancels too.
    BackHandler { onCancel() }

    // Input is ignored once the PIN is full. On reaching length, the value is copied, the state is
    // cleared, and only then is onDone called, so the pad is empty if it stays on screen. For
    // example, with length 4, pressing "4" after "123" calls onDone("1234") and leaves the pin as
    // "".
    fun press(key: String) {
        if (pin.length >= length) return
        pin += key
        if (pin.length == length) {
            val done = pin
            pin = ""
            onDone(done)
        }
    }

    // Routes tile clicks, where backspace on an empty PIN leaves it empty because dropLast on an
    // empty string returns an empty string.
    fun onKeyTap(key: String) {
        when (key) {
            "⌫" -> pin = pin.dropLast(1)
            "✕" -> onCancel()
            else -> press(key)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xD9000000))
            .then(
                Modifier.onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // The preview handler sees keys before the focused tile does, so digits are
                    // typed wherever focus is. Returning true consumes the key, while D-pad and
                    // Enter return false and reach the tiles. Only KeyDown is handled, so each
                    // press counts once.
                    val nk = event.key.nativeKeyCode
                    when {
                        // The digit is the offset from KEYCODE_0 added to '0', so KEYCODE_0 + 5
                        // yields "5".
                        nk in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> {
                            // 0..9 (KEYCODE_0=7 … KEYCODE_9=16).
                            press(('0' + (nk - KeyEvent.KEYCODE_0)).toString())
                            true
                        }
                        // The hardware delete key acts like the ⌫ tile.
                        nk == KeyEvent.KEYCODE_DEL -> { pin = pin.dropLast(1); true }
                        else -> false
                    }
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier
                .background(Palette.card, RoundedCornerShape(18.dp))
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("🔒  $title", color = Palette.text, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            // With length 4, filled dots come first and hollow dots follow, so pin "12" gives "● ●
            // • •". With any other length the digits themselves show before underscores, so length
            // 6 with pin "12" gives "1 2 _ _ _ _".
            val dots = if (length == 4) {
                when (pin.length) {
                    0 -> "• • • •"
                    else -> pin.map { '●' }.joinToString(" ") + " •".repeat(4 - pin.length)
                }
            } else {
                (pin.toList().joinToString(" ") + " _".repeat(length - pin.length)).trim()
            }
            Text(dots, color = Palette.accent, fontSize = 26.sp, fontWeight = FontWeight.Bold)

            listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf("⌫", "0", "✕"),
            ).forEachIndexed { rIdx, row ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEachIndexed { cIdx, k ->
                        val isTopLeft = rIdx == 0 && cIdx == 0
                        // Only the "1" tile carries the requester, so it receives the initial
                        // focus.
                        val tileModifier = if (isTopLeft) {
                            Modifier.focusRequester(focusRequester)
                        } else {
                            Modifier
                        }
                        FocusTile(
                            onClick = { onKeyTap(k) },
                            modifier = tileModifier.size(64.dp),
                            cornerRadius = 12.dp,
                            scale = 1.08f,
                        ) {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = k,
                                    fontSize = 22.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
            Text(
                "Use the number keys or the pad above. ✕ or Back to cancel.",
                color = Palette.textMuted,
                fontSize = 12.sp,
            )
        }
    }
}
