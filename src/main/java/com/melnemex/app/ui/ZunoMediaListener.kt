/*
 * Copies the playback queue into Compose state each time the media engine reports a change. It
 * increments a revision counter, then snapshots the queue's items and current index so observers
 * recompose.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.GeckoMediaState
import com.melnemex.app.engine.MelneMexPlaybackQueue

internal class ZunoMediaListener(
    private val queueRevision: MutableState<Int>,
    private val queueItems: MutableState<List<PlaybackHistoryItem>>,
    private val queueCurrentIndex: MutableState<Int>
) : GeckoMediaBridge.Listener {
    override fun onMediaStateChanged(state: GeckoMediaState) {
        // Blank media ids are ignored, so all three states stay unchanged.
        if (state.mediaId.isBlank()) return
        queueRevision.value = queueRevision.value + 1
        queueItems.value = MelneMexPlaybackQueue.getItems()
        queueCurrentIndex.value = MelneMexPlaybackQueue.index()
    }
}
