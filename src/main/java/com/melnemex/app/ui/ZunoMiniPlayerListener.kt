/*
 * Copies media bridge callbacks into Compose state. Each change stores the new GeckoMediaState and
 * rereads the current item from MelneMexPlaybackContext, so composables reading both states see
 * them updated together.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.GeckoMediaState
import com.melnemex.app.engine.MelneMexPlaybackContext

internal class ZunoMiniPlayerListener(
    private val mediaState: MutableState<GeckoMediaState?>,
    private val currentItem: MutableState<PlaybackHistoryItem?>
) : GeckoMediaBridge.Listener {
    override fun onMediaStateChanged(state: GeckoMediaState) {
        mediaState.value = state
        currentItem.value = MelneMexPlaybackContext.current
    }
}
