package com.fenvavio.tv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import android.view.KeyEvent as NativeKeyEvent

/**
 * Remote-key handler for catchup playback. It returns true when the key is consumed.
 */
class CatchupKeyHandler(
    private val player: ExoPlayer,
    private val swallowOk: MutableState<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val okDown: MutableState<Boolean>,
    private val showOverlay: MutableState<Boolean>,
    private val finalError: MutableState<Boolean>,
    private val req: AppViewModel.CatchupRequest,
    private val srcIndex: MutableIntState,
    private val style: MutableIntState,
    private val fails: MutableIntState,
    private val status: MutableState<String?>,
    private val retryWall: MutableLongState,
    private val sources: List<Channel>,
    private val vm: AppViewModel,
    private val agent: Array<String>,
    private val urlStart: MutableLongState,
    private val bufferingSecs: MutableIntState,
    private val nonce: MutableIntState,
    private val pending: MutableState<Long>,
    private val liveProgramme: Boolean,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        val code = e.key.nativeKeyCode
        val isOk = code == NativeKeyEvent.KEYCODE_DPAD_CENTER || code == NativeKeyEvent.KEYCODE_ENTER
        // After a held OK opened the menu, every OK event is eaten until its KeyUp clears the
        // flag. This keeps the release from toggling playback or reaching the menu.
        if (isOk && readSwallowOk(swallowOk)) { if (e.type == KeyEventType.KeyUp) writeSwallowOk(swallowOk, false); return true }
        // While the menu is open, keys are left for the menu to handle.
        if (readMenuOpen(menuOpen)) return false
        // a held OK opens the menu, a short press toggles playback or retries
        if (isOk) {
            // The first KeyDown arms okDown. The first auto-repeat while armed counts as a hold,
            // so it disarms, hides the overlay and opens the menu. A KeyUp that is still armed is
            // a short press, which retries everything after a final error or else toggles
            // play/pause.
            if (e.type == KeyEventType.KeyDown) { if (e.nativeKeyEvent.repeatCount == 0) writeOkDown(okDown, true) else if (readOkDown(okDown)) { writeOkDown(okDown, false); writeSwallowOk(swallowOk, true); writeShowOverlay(showOverlay, false); writeMenuOpen(menuOpen, true) } }
            else if (e.type == KeyEventType.KeyUp && readOkDown(okDown)) { writeOkDown(okDown, false); if (readFinalError(finalError)) retryAll(req, finalError, srcIndex, style, fails, status, retryWall, sources, vm, agent, player, urlStart, bufferingSecs) else { if (player.isPlaying) player.pause() else player.play(); poke(showOverlay, nonce) } }
            return true
        }
        // Non-OK keys act only on KeyDown.
        if (e.type != KeyEventType.KeyDown) return false
        // Rewind and fast-forward move 300_000 ms (5 min), left and right 30_000 ms, all from the
        // shown position. Unlisted keys return false so they propagate.
        when (code) { NativeKeyEvent.KEYCODE_MENU, NativeKeyEvent.KEYCODE_DPAD_DOWN -> { writeShowOverlay(showOverlay, false); writeMenuOpen(menuOpen, true) }; NativeKeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, NativeKeyEvent.KEYCODE_MEDIA_PLAY, NativeKeyEvent.KEYCODE_MEDIA_PAUSE -> { if (player.isPlaying) player.pause() else player.play(); poke(showOverlay, nonce) }; NativeKeyEvent.KEYCODE_MEDIA_REWIND -> seekTo(liveProgramme, req, player, finalError, vm, urlStart, pending, showOverlay, nonce, shown(pending, player, urlStart) - 300_000L); NativeKeyEvent.KEYCODE_DPAD_LEFT -> seekTo(liveProgramme, req, player, finalError, vm, urlStart, pending, showOverlay, nonce, shown(pending, player, urlStart) - 30_000); NativeKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> seekTo(liveProgramme, req, player, finalError, vm, urlStart, pending, showOverlay, nonce, shown(pending, player, urlStart) + 300_000L); NativeKeyEvent.KEYCODE_DPAD_RIGHT -> seekTo(liveProgramme, req, player, finalError, vm, urlStart, pending, showOverlay, nonce, shown(pending, player, urlStart) + 30_000); NativeKeyEvent.KEYCODE_INFO, NativeKeyEvent.KEYCODE_DPAD_UP -> poke(showOverlay, nonce); else -> return false }
        return true
    }
}
