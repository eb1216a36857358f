package com.fenvavio.tv.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.fenvavio.tv.AppViewModel

/**
 * "MPEG-TS (recommended)" / "HLS (m3u8)" chips; picking one sets the
 * active subscription's stream format.
 */
@Composable
internal fun FlowRowScope.StreamFormatContent(vm: AppViewModel) {
    // "ts" and "m3u8" must match what vm.streamFormat reports, or neither chip shows selected.
    Chip(
        "MPEG-TS (recommended)",
        selected = vm.streamFormat == "ts",
        onClick = { vm.updateActive(streamFormat = "ts") },
    )
    Chip(
        "HLS (m3u8)",
        selected = vm.streamFormat == "m3u8",
        onClick = { vm.updateActive(streamFormat = "m3u8") },
    )
}
