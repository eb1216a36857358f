package com.fenvavio.tv.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.Screen
import com.fenvavio.tv.data.Channel

// Key handling for the guide grid. An OK tap plays the selected block, an OK hold opens the menu,
// the D-pad moves the focused row/block and scrolls the time window.
@Suppress("LongParameterList")
internal class GuideKeyHandler(
    private val channels: List<Channel>,
    private val vm: AppViewModel,
    private val windowEnd: Long,
    private val latest: Long,
    private val now: Long,
    private val earliest: Long,
    private val rowState: MutableIntState,
    private val anchorState: MutableLongState,
    private val okDownState: MutableState<Boolean>,
    private val swallowOkState: MutableState<Boolean>,
    private val menuForState: MutableState<Pair<Channel, Block>?>,
    private val windowStartState: MutableLongState,
    private val catsOpenState: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * Returns false, leaving the key unhandled, when there are no channels, the row index is out
     * of range, or no block is selected at the anchor.
     */
    override fun invoke(event: KeyEvent): Boolean {
        val nat = event.nativeKeyEvent
        if (channels.isEmpty()) return false
        val ch = channels.getOrNull(rowState.intValue) ?: return false
        val row = rowBlocks(vm, earliest, latest, ch)
        val sel = row.selectedIn(anchorState) ?: return false
        val okCode = event.key.nativeKeyCode
        val isOk = okCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER || okCode == AndroidKeyEvent.KEYCODE_ENTER
        // OK is taken on both key-down and key-up because playback starts on key-up. Every other
        // key acts only on key-down.
        if (isOk && (event.type == KeyEventType.KeyDown || event.type == KeyEventType.KeyUp)) {
            return handleOkAction(event, nat, ch, sel)
        }
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key.nativeKeyCode) {
            AndroidKeyEvent.KEYCODE_MENU               -> { menuForState.value = ch to sel; true }
            AndroidKeyEvent.KEYCODE_DPAD_UP            -> handleChannelUp()
            AndroidKeyEvent.KEYCODE_DPAD_DOWN          -> handleChannelDown()
            AndroidKeyEvent.KEYCODE_PAGE_UP,
            AndroidKeyEvent.KEYCODE_CHANNEL_UP         -> handlePageUp()
            AndroidKeyEvent.KEYCODE_PAGE_DOWN,
            AndroidKeyEvent.KEYCODE_CHANNEL_DOWN       -> handlePageDown()
            AndroidKeyEvent.KEYCODE_MEDIA_REWIND       -> handleWindowEarlier()
            AndroidKeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> handleWindowLater()
            AndroidKeyEvent.KEYCODE_DPAD_RIGHT         -> handleGridRight(row, sel)
            AndroidKeyEvent.KEYCODE_DPAD_LEFT          -> handleGridLeft(row, sel)
            else                                       -> false
        }
    }

    // OK (DPAD_CENTER / ENTER) key-down and key-up.
    private fun handleOkAction(event: KeyEvent, nat: AndroidKeyEvent, ch: Channel, sel: Block): Boolean {
        if (event.type == KeyEventType.KeyDown) {
            // The first key-down arms a tap; an autorepeat while armed means a hold, which opens
            // the menu and marks the OK as swallowed.
            when (nat.repeatCount) {
                // A repeat count of 0 means the first press, not an autorepeat.
                0    -> okDownState.value = true
                else -> if (okDownState.value) {
                    // Disarming here means the later key-up does not play. Further repeats see
                    // false and do not reopen the menu.
                    okDownState.value = false
                    swallowOkState.value = true
                    menuForState.value = ch to sel
                }
            }
            return true
        }
        // Key-up: play only if the matching key-down armed it. A finished block with catch-up
        // plays as catch-up, anything else plays live.
        if (okDownState.value) {
            okDownState.value = false
            vm.lastFocusedChannelId = ch.streamId
            val p = sel.entry
            // The wall clock is read here, not `now`, so a block that ended after `now` was
            // captured still counts as finished.
            if (p != null && sel.end <= System.currentTimeMillis() && vm.canCatchUp(ch, p)) {
                vm.playCatchup(ch, p, Screen.Guide)
            } else {
                vm.play(ch, Screen.Guide)
            }
        }
        // A key-up with nothing armed is still consumed, as after a hold.
        return true
    }

    // Each returns true to mark the key consumed.
    private fun handleChannelUp(): Boolean {
        if (rowState.intValue > 0) rowState.intValue = rowState.intValue - 1
        return true
    }

    private fun handleChannelDown(): Boolean {
        if (rowState.intValue < channels.lastIndex) rowState.intValue = rowState.intValue + 1
        return true
    }

    // Jump eight rows up / down, clamped to the channel list.
    private fun handlePageUp(): Boolean {
        rowState.intValue = (rowState.intValue - 8).coerceAtLeast(0)
        return true
    }

    private fun handlePageDown(): Boolean {
        rowState.intValue = (rowState.intValue + 8).coerceAtMost(channels.lastIndex)
        return true
    }

    // Shift the window two hours and move the anchor to its start.
    private fun handleWindowEarlier(): Boolean {
        // 7_200_000 ms is two hours, clamped at `earliest`. Moving the anchor to the new start
        // keeps the selection inside the window.
        windowStartState.longValue = (windowStartState.longValue - 7_200_000L).coerceAtLeast(earliest)
        anchorState.longValue = windowStartState.longValue
        return true
    }

    private fun handleWindowLater(): Boolean {
        // Clamped at `latest`, so the window start never passes it.
        windowStartState.longValue = (windowStartState.longValue + 7_200_000L).coerceAtMost(latest)
        anchorState.longValue = windowStartState.longValue
        return true
    }

    private fun handleGridRight(row: List<Block>, sel: Block): Boolean {
        // First block starting at or after the selected block's end.
        val next = row.firstOrNull { it.start >= sel.end }
        // 1_800_000 ms is 30 minutes. The window only scrolls if its new start stays at or before
        // `latest`.
        if (sel.end > windowEnd && windowStartState.longValue + 1_800_000L <= latest) {
            // Block extends past the window: scroll the window 30 min and stay on the same block.
            windowStartState.longValue = windowStartState.longValue + 1_800_000L
            // If the anchor now lies left of the window, it is raised to the window start.
            anchorState.longValue = maxOf(anchorState.longValue, windowStartState.longValue)
            return true
        }
        if (next != null) {
            anchorState.longValue = next.start
            // Scroll right in 30-min steps until the anchor lies within 105 min of the window start.
            while (anchorState.longValue >= windowStartState.longValue + 6_300_000L &&
                windowStartState.longValue + 1_800_000L <= latest
            ) {
                windowStartState.longValue = windowStartState.longValue + 1_800_000L
            }
        }
        return true
    }

    private fun handleGridLeft(row: List<Block>, sel: Block): Boolean {
        // Last block ending at or before the selected block's start.
        val prev = row.lastOrNull { it.end <= sel.start }
        // A window start earlier than floorHalfHour(now) counts as scrolled into the past.
        val inPast = windowStartState.longValue < floorHalfHour(now)
        // Window not scrolled into the past and nothing earlier that is still running → open the categories.
        if (!inPast && (prev == null || prev.end <= now)) { catsOpenState.value = true; return true }
        if (!inPast) {
            // prev is non-null here because the line above returned on null. The anchor never goes
            // before now, so a running block is entered at the current time.
            anchorState.longValue = maxOf(prev!!.start, now)
            return true
        }
        // Selected block starts left of the window: scroll the window back 30 min and stay on it.
        if (sel.start < windowStartState.longValue && windowStartState.longValue > earliest) {
            windowStartState.longValue = windowStartState.longValue - 1_800_000L
            anchorState.longValue = maxOf(sel.start, windowStartState.longValue)
            return true
        }
        // Move to the previous block; a filler longer than three hours is entered at its last
        // half hour. Otherwise open the categories.
        if (prev != null && prev.end > earliest) {
            // 10_800_000 ms is three hours. Example: a filler from 12:00 to 17:00 is entered at
            // 16:30.
            anchorState.longValue = if (prev.filler && prev.end - prev.start > 10_800_000L) {
                prev.end - 1_800_000L
            } else maxOf(prev.start, earliest)
            if (anchorState.longValue < windowStartState.longValue) {
                // Pulls the window back so the anchor is visible, never earlier than `earliest`.
                windowStartState.longValue = maxOf(earliest, floorHalfHour(anchorState.longValue))
            }
        } else {
            catsOpenState.value = true
        }
        return true
    }
}
