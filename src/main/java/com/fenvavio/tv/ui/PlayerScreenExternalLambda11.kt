package com.fenvavio.tv.ui

/**
 * Zero-argument callback that passes its captured model, states and focus requester to
 * playerScreenCallback.
 */
internal class PlayerScreenExternalLambda11(private val model: com.fenvavio.tv.AppViewModel,
    private val state: androidx.compose.runtime.MutableState<Boolean>,
    private val requester: androidx.compose.ui.focus.FocusRequester,
    private val expanded: androidx.compose.runtime.MutableState<Boolean>,
    private val focused: androidx.compose.runtime.MutableState<Int>
) : () -> Any {
  override fun invoke(): Any {
    return playerScreenCallback(model,state,requester,expanded,focused);
  }
}
