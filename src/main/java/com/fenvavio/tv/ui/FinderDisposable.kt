package com.fenvavio.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import com.fenvavio.tv.transfer.SetupTransfer

/** Stops the [SetupTransfer.Finder] when its DisposableEffect leaves. */
class FinderDisposable(
    private val finder: SetupTransfer.Finder,
) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition or its keys change.
     */
    override fun dispose() = finder.stop()
}
