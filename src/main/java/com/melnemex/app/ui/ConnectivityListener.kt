/*
 * Logs each connectivity change at debug level as CONNECTED or DISCONNECTED.
 */
package com.melnemex.app.ui

import android.util.Log

class ConnectivityListener : ZunoConnectivityMonitor.Listener {
    override fun onConnectivityChanged(isConnected: Boolean) {
        Log.d("ZUNO_CONNECTIVITY", if (isConnected) "CONNECTED" else "DISCONNECTED")
    }
}
