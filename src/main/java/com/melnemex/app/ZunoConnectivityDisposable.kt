/*
 * Holds the cleanup for a Compose disposable effect that registered a lifecycle observer and a
 * connectivity listener.
 */
package com.melnemex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.melnemex.app.ui.ZunoConnectivityMonitor

internal class ZunoConnectivityDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val connectivityListener: ZunoConnectivityListener
) : DisposableEffectResult {
    /**
     * Unregisters both when the effect leaves composition, so pass the instances that were
     * registered.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        ZunoConnectivityMonitor.removeListener(connectivityListener)
    }
}
