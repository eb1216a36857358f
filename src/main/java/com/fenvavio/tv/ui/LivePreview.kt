package com.fenvavio.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.fenvavio.tv.AppViewModel
import com.fenvavio.tv.data.Channel
import kotlinx.coroutines.delay

/** The shared live player shown in a window: whatever vm.preview started, muted. */
@Composable
fun LivePreview(vm: AppViewModel, modifier: Modifier) {
    AndroidView(
        factory = { c ->
            PlayerView(c).apply {
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setShutterBackgroundColor(android.graphics.Color.BLACK)
                player = vm.live.player
            }
        },
        modifier = modifier.clip(RoundedCornerShape(12.dp)).background(Color.Black),
        onRelease = { it.player = null },
    )
}

/**
 * Previews the highlighted [channel] once it has kept focus for a moment, while the preview window
 * is on. With OK set to "preview first" the first OK starts the preview instead, so nothing follows
 * focus then.
 */
@Composable
fun PreviewFollower(vm: AppViewModel, channel: Channel?) {
    LaunchedEffect(channel?.uid, vm.previewEnabled, vm.okAction) {
        val ch = channel ?: return@LaunchedEffect
        if (!vm.previewEnabled || vm.okAction == "preview") return@LaunchedEffect
        delay(800)
        vm.preview(ch)
    }
}
