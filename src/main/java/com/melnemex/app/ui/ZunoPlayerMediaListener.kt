/*
 * Feeds GeckoMediaBridge updates into player-screen state and re-reads the current item from
 * MelneMexPlaybackContext on each update.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.GeckoMediaState
import com.melnemex.app.engine.MelneMexPlaybackContext

internal class ZunoPlayerMediaListener(
    private val mediaState: MutableState<GeckoMediaState>,
    private val displayedPositionMs: MutableState<Long>,
    private val currentItem: MutableState<PlaybackHistoryItem?>
) : GeckoMediaBridge.Listener {
    override fun onMediaStateChanged(state: GeckoMediaState) {
        mediaState.value = state
        // While offline, the previously shown position is kept instead of the newly reported one,
        // and negative positions are clamped to 0.
        if (ZunoConnectivityMonitor.isConnected()) {
            displayedPositionMs.value = state.positionMs.coerceAtLeast(0L)
        }
        currentItem.value = MelneMexPlaybackContext.current
    }
}
