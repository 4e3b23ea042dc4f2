/*
 * Forwards each connectivity change from ZunoConnectivityMonitor into a Compose Boolean state that
 * the player reads.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

internal class ZunoPlayerConnectivityListener(
    private val networkConnected: MutableState<Boolean>
) : ZunoConnectivityMonitor.Listener {
    override fun onConnectivityChanged(isConnected: Boolean) {
        networkConnected.value = isConnected
    }
}
