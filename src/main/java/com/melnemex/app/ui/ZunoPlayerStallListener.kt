/*
 * Copies each playback-stall flag from MelneMexUiBridge into a Compose Boolean state that the
 * player screen reads.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.engine.MelneMexUiBridge

internal class ZunoPlayerStallListener(
    private val playbackStalled: MutableState<Boolean>
) : MelneMexUiBridge.PlaybackStallListener {
    override fun onPlaybackStallChanged(stalled: Boolean) {
        playbackStalled.value = stalled
    }
}
