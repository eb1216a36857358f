/*
 * Acts as a Compose DisposableEffect result that detaches the given observer from the owner's
 * lifecycle when disposed.
 */
package com.fenvavio.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PlayerLifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the observer keeps receiving lifecycle events after disposal.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
