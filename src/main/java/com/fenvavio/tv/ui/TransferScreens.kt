package com.fenvavio.tv.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvavio.tv.transfer.SetupPart
import com.fenvavio.tv.transfer.SetupTransfer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun sendSetup(
    context: Context,
    parts: MutableState<Set<SetupPart>>,
    target: SetupTransfer.Found,
    code: String,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
) {
    // Export runs on the caller's dispatcher; only the transfer itself moves to IO.
    val payload = SetupTransfer.export(context, parts.value)
    // A null result means the transfer succeeded; otherwise it is the message to show.
    val err = withContext(Dispatchers.IO) { transferError(target, code, payload) }
    // Cleared for both outcomes, before the status text changes.
    busy.value = false
    status.value = err ?: "Done! The other device is setting itself up now."
}
