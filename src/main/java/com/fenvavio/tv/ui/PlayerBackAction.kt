package com.fenvavio.tv.ui

/**
 * Zero-argument callback that passes its captured model, states and focus requester to
 * playerBackAction.
 */
internal class PlayerBackAction(private val model: com.fenvavio.tv.AppViewModel,
    private val menuOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val focus: androidx.compose.ui.focus.FocusRequester,
    private val listOpen: androidx.compose.runtime.MutableState<Boolean>,
    private val overlayNonce: androidx.compose.runtime.MutableState<Int>
) : () -> Any {
  override fun invoke(): Any {
    return playerBackAction(model,menuOpen,focus,listOpen,overlayNonce)
  }
}
