package com.fenvavio.tv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.fenvavio.tv.AppViewModel

/** Content of the channel list overlay: picking a channel plays it, closes the
 *  list and returns focus to the player. */
internal class ChannelListContent(
    private val vm: AppViewModel,
    private val listOpen: MutableState<Boolean>,
    private val focus: FocusRequester,
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Plays the picked item first, then closes the list and hands focus back so the remote
        // reaches the player key handler.
        ChannelListPanel(vm) {
            vm.playAt(it)
            listOpen.value = false
            // A failing requestFocus is ignored, so a pick always closes the list.
            runCatching { focus.requestFocus() }   // back to the player
        }
    }
}
