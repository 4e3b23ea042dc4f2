/*
 * Forwards every connectivity change from the monitor to the presence manager as it is.
 */
package com.melnemex.app

import com.melnemex.app.data.ZunoPresenceManager
import com.melnemex.app.ui.ZunoConnectivityMonitor

internal class ZunoConnectivityListener : ZunoConnectivityMonitor.Listener {
    override fun onConnectivityChanged(isConnected: Boolean) {
        ZunoPresenceManager.onNetworkChanged(isConnected)
    }
}
