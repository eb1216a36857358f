/*
 * Tile action that asks the view model to play a recording, doing nothing when the recording has
 * no parts.
 */
package com.fenvavio.tv.ui

import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.record.RecordingInfo

internal class PlayRecordingAction(
    private val recording: RecordingInfo,
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        if (recording.parts.isNotEmpty()) vm.playRecording(recording.id, false)
    }
}
