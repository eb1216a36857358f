package com.fenvavio.tv.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/** Waits 80 ms, then requests focus on [field], ignoring failures. */
internal suspend fun focusAfterDelay(field: FocusRequester) {
    // Brief wait before focusing, presumably so the field is attached.
    delay(80)
    // requestFocus can throw if the requester isn't attached yet.
    runCatching { field.requestFocus() }
}
