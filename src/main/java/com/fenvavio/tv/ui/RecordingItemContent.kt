package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.record.RecordingInfo

class RecordingItemContent(
    private val items: List<RecordingInfo>,
    private val firstRequester: FocusRequester,
    private val vm: AppViewModel,
    private val confirmDelegate: MutableState<RecordingInfo?>,
    private val now: Long,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val recording = items[index]
        val rowModifier = Modifier
            .fillMaxWidth()
            .then(if (index == 0) Modifier.focusRequester(firstRequester) else Modifier)
        // Keyed on recording and vm so FocusTile keeps the same lambda across recompositions until
        // either changes.
        val onClick = remember(recording, vm) { { vm.playRecording(recording) } }
        // A long press only sets confirmDelegate to this recording; it deletes nothing itself.
        val onLongClick = remember(recording) { { confirmDelegate.value = recording } }

        FocusTile(
            onClick = onClick,
            modifier = rowModifier,
            onLongClick = onLongClick,
            cornerRadius = 12.dp,
            scale = 1.02f,
        ) {
            RecordingTileContent(recording, now, confirmDelegate)
        }
    }
}
