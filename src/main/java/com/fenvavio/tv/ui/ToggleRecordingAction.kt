/*
 * Handles OK on a recording tile. An active recording is stopped at once. Otherwise deleting takes
 * two presses: the first stores the id in confirmState, and the second deletes the recording and
 * clears the state.
 */
package com.fenvavio.tv.ui

import androidx.compose.runtime.MutableState
import com.fenvavio.tv.record.RecorderManager
import com.fenvavio.tv.record.RecordingInfo

internal class ToggleRecordingAction(
    private val recording: RecordingInfo,
    private val confirmState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (recording.active) {
            RecorderManager.stop(recording.id)
        } else if (confirmState.value == recording.id) {
            RecorderManager.delete(recording.id)
            confirmState.value = null
        } else {
            confirmState.value = recording.id
        }
    }
}
