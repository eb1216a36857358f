package com.fenvavio.tv.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import com.fenvavio.tv.player.TimeshiftBuffer

/** The player screen's `onKeyEvent` router.
 *
 *  - OK held until the key repeats → open the menu.
 *  - OK quick-press (released before it repeats) → open the Channel List.
 *  - MENU opens the menu directly.
 */
internal class KeyEventHandler(
    private val vm: AppViewModel,
    private val player: ExoPlayer,
    private val sources: List<Channel>,
    private val sourceIndex: Int,
    private val channel: Channel,
    private val swallowOk: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val listOpen: MutableState<Boolean>,
    private val okDown: MutableState<Boolean>,
    private val showOverlay: MutableState<Boolean>,
    private val focus: FocusRequester,
    private val behindMs: MutableState<Long>,
    private val timeshift: TimeshiftBuffer,
    private val activeSource: Channel,
    private val overlayNonce: MutableIntState,
    private val rewindActive: MutableState<Boolean>,
    private val paused: MutableState<Boolean>,
    private val retries: MutableIntState,
    private val status: MutableState<String?>,
    private val sourceChoice: MutableState<Pair<String, Int>?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val code = event.key.nativeKeyCode
        val isOkKey = code == NativeKeyEvent.KEYCODE_DPAD_CENTER || code == NativeKeyEvent.KEYCODE_ENTER

        // Swallow the stray UP left over after a long-press.
        if (isOkKey && swallowOk.value) {
            // The flag stays set until the UP arrives, so further auto-repeat DOWNs of the same
            // hold are consumed too.
            if (event.type == KeyEventType.KeyUp) swallowOk.value = false
            return true
        }

        // OK / ENTER: a repeat while held opens the menu; releasing before that opens the channel list.
        if (isOkKey && !menuOpen.value && !listOpen.value) {
            if (event.type == KeyEventType.KeyDown) {
                // repeatCount 0 is the physical press. Later DOWNs of the same hold are
                // auto-repeats.
                if (event.nativeKeyEvent.repeatCount == 0) {
                    okDown.value = true                 // first press → start watching
                } else if (okDown.value) {
                    okDown.value = false                // held past the repeat threshold → menu now
                    swallowOk.value = true              // suppress the list that would fire on this OK's UP
                    showOverlay.value = false
                    menuOpen.value = true
                }
                return true
            }
            if (event.type == KeyEventType.KeyUp) {
                // okDown is false if the press started elsewhere, so such an UP is consumed
                // without opening the list.
                if (okDown.value) {                     // released before the threshold → channel list
                    okDown.value = false
                    showOverlay.value = false
                    listOpen.value = true
                }
                return true
            }
        }
        // ── from here on, handle KeyDown only ──────────────────────────────────────
        if (event.type != KeyEventType.KeyDown) return false
        // While the menu is open every key is left unhandled here.
        if (menuOpen.value) return false
        if (listOpen.value) {
            // RIGHT closes the channel list.
            return if (code == NativeKeyEvent.KEYCODE_DPAD_RIGHT) {
                // Any failure of requestFocus is ignored, so RIGHT is still consumed.
                listOpen.value = false; runCatching { focus.requestFocus() }; true
            } else false
        }
        return when (code) {
            // MENU remote key opens the app menu.
            NativeKeyEvent.KEYCODE_MENU -> {
                showOverlay.value = false
                menuOpen.value = true
                true
            }
            // The last argument is the target offset behind live in ms: 30_000 becomes 45_000.
            NativeKeyEvent.KEYCODE_DPAD_LEFT -> { seekBehind(timeshift, vm, activeSource, player, showOverlay, overlayNonce, rewindActive, paused, behindMs, behindMs.value + 15_000); true }
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> {
                // while far enough behind live, step forward in 15s steps
                if (behindMs.value > 20_000) seekBehind(timeshift, vm, activeSource, player, showOverlay, overlayNonce, rewindActive, paused, behindMs, behindMs.value - 15_000)
                else poke(showOverlay, overlayNonce)
                true
            }
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> { vm.zap(1); true }
            NativeKeyEvent.KEYCODE_DPAD_UP -> { vm.zap(-1); true }
            // Rewind: while rewound, jump back another minute; otherwise go to the last channel.
            NativeKeyEvent.KEYCODE_MEDIA_REWIND -> {
                if (rewindActive.value) seekBehind(timeshift, vm, activeSource, player, showOverlay, overlayNonce, rewindActive, paused, behindMs, behindMs.value + 60_000)
                else vm.lastChannel()
                true
            }
            // The channel keys mirror DPAD_UP and DPAD_DOWN.
            NativeKeyEvent.KEYCODE_CHANNEL_UP -> { vm.zap(-1); true }
            NativeKeyEvent.KEYCODE_CHANNEL_DOWN -> { vm.zap(1); true }
            NativeKeyEvent.KEYCODE_LAST_CHANNEL -> { vm.lastChannel(); true }
            NativeKeyEvent.KEYCODE_INFO -> {
                if (showOverlay.value) showOverlay.value = false else poke(showOverlay, overlayNonce)
                true
            }
            NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, NativeKeyEvent.KEYCODE_MEDIA_PLAY, NativeKeyEvent.KEYCODE_MEDIA_PAUSE -> {
                // Pause and play act only while rewound. At live the key just shows the overlay.
                // Play plays and Pause pauses; the Play/Pause key toggles.
                if (rewindActive.value) { paused.value = if (code == NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) !paused.value else code == NativeKeyEvent.KEYCODE_MEDIA_PAUSE; if (paused.value) player.pause() else player.play() }
                poke(showOverlay, overlayNonce)
                true
            }
            // Fast-forward: while rewound far enough, step forward 1 min; otherwise
            // switch to the channel's next source.
            NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                if (rewindActive.value && behindMs.value > 20_000) seekBehind(timeshift, vm, activeSource, player, showOverlay, overlayNonce, rewindActive, paused, behindMs, behindMs.value - 60_000)
                else if (sources.size > 1) {
                    // Wraps around: with 3 sources, index 2 goes back to 0, unlike the error
                    // ladder, which stops at the last source.
                    val next = (sourceIndex + 1) % sources.size
                    // Resetting retries gives the chosen source a fresh in-place retry budget.
                    retries.intValue = 0
                    status.value = "Switching to source ${next + 1} of ${sources.size}…"
                    sourceChoice.value = channel.streamId to next
                }
                poke(showOverlay, overlayNonce)
                true
            }
            else -> false
        }
    }
}
