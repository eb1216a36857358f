/*
 * Detaches the given lifecycle observer from its owner's lifecycle when a Compose DisposableEffect
 * is disposed.
 */
package com.fenvavio.tv.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class CatchupLifecycleDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    /**
     * Removes only this observer; other observers on the same lifecycle stay registered.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
