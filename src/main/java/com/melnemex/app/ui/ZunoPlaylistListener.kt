/*
 * Keeps Compose queue state in step with playlist refreshes. Each refresh is applied to playback
 * state first, then the queue's items and index are read back. Unlike the other queue listeners,
 * it bumps no revision counter.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoPlaylistState
import com.melnemex.app.data.ZunoRecommendationItem
import com.melnemex.app.engine.MelneMexPlaybackQueue

internal class ZunoPlaylistListener(
    private val queueItems: MutableState<List<PlaybackHistoryItem>>,
    private val queueCurrentIndex: MutableState<Int>
) : ZunoPlaylistState.Listener {
    override fun onPlaylistItemsChanged(
        currentVideoId: String,
        playlistId: String,
        items: List<ZunoRecommendationItem>
    ) {
        // This must run before the two reads below, so they see whatever this refresh changed.
        applyPlaylistRefreshToPlaybackState(currentVideoId, playlistId, items)
        queueItems.value = MelneMexPlaybackQueue.getItems()
        queueCurrentIndex.value = MelneMexPlaybackQueue.index()
    }
}
