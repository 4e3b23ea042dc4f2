/*
 * Detaches the player's connectivity listener from ZunoConnectivityMonitor when the owning Compose
 * effect is disposed.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ZunoPlayerConnectivityDisposable(
    private val connectivityListener: ZunoPlayerConnectivityListener
) : DisposableEffectResult {
    override fun dispose() {
        ZunoConnectivityMonitor.removeListener(connectivityListener)
    }
}
