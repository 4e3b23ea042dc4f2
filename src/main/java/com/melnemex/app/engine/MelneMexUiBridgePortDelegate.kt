/*
 * Handles GeckoView port events for the UI bridge and acts only on the port that MelneMexUiBridge
 * currently holds. Messages from any other port are recorded as stale and dropped. A disconnect of
 * the current port clears it and completes every pending media reconciliation with null.
 */
package com.melnemex.app.engine

import android.util.Log
import org.mozilla.geckoview.WebExtension

internal class MelneMexUiBridgePortDelegate : WebExtension.PortDelegate {
    override fun onPortMessage(
        message: Any,
        port: WebExtension.Port,
    ) {
        Log.d("MelneMexUiBridge", "UI_BRIDGE_MESSAGE message=$message")
        if (MelneMexUiBridge.port !== port) {
            MelneMexPlaybackDiagnostics.record("UI_MESSAGE_IGNORED", "reason=STALE_PORT")
            return
        }
        MelneMexUiBridge.handlePortMessage(message)
    }

    override fun onDisconnect(disconnectedPort: WebExtension.Port) {
        Log.d("MelneMexUiBridge", "UI_BRIDGE_DISCONNECTED")
        if (MelneMexUiBridge.port === disconnectedPort) {
            MelneMexUiBridge.port = null
            MelneMexPlaybackDiagnostics.record(
                "UI_PORT_DISCONNECTED",
                "portConnected=false name=${disconnectedPort.name}",
            )
            // The map is copied and cleared under its lock, and the callbacks run after the lock
            // is released.
            val pendingReconciliations =
                synchronized(MelneMexUiBridge.pendingMediaReconciliations) {
                    MelneMexUiBridge.pendingMediaReconciliations
                        .values
                        .toList()
                        .also { MelneMexUiBridge.pendingMediaReconciliations.clear() }
                }
            pendingReconciliations.forEach { pending -> pending.callback(null) }
        }
        // This runs for any disconnected port, current or not.
        MelneMexUiBridge.failPendingNavigationsForPort(disconnectedPort, "PORT_DISCONNECTED")
    }
}
