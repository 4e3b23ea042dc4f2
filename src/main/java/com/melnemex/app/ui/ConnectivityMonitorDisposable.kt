/*
 * Compose effect cleanup that detaches the given listener from ZunoConnectivityMonitor and then
 * stops the monitor.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult

internal class ConnectivityMonitorDisposable(
    private val connectivityListener: ConnectivityListener
) : DisposableEffectResult {
    override fun dispose() {
        ZunoConnectivityMonitor.removeListener(connectivityListener)
        ZunoConnectivityMonitor.stop()
    }
}
