/*
 * Stores each recommendation update, with the video id it belongs to, in Compose state. It then
 * logs the queue's size, index and current video id. Finally it copies the queue's items and index
 * so the up-next view matches the queue.
 */
package com.melnemex.app.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoRecommendationItem
import com.melnemex.app.data.ZunoRecommendationState
import com.melnemex.app.engine.MelneMexPlaybackQueue

internal class ZunoRecommendationListener(
    private val recommendationVideoId: MutableState<String>,
    private val recommendations: MutableState<List<ZunoRecommendationItem>>,
    private val queueItems: MutableState<List<PlaybackHistoryItem>>,
    private val queueCurrentIndex: MutableState<Int>
) : ZunoRecommendationState.Listener {
    override fun onRecommendationsChanged(
        currentVideoId: String,
        newRecommendations: List<ZunoRecommendationItem>
    ) {
        recommendationVideoId.value = currentVideoId
        recommendations.value = newRecommendations
        // Used only for the log line. When the queue has no current entry it is null, and the
        // template prints currentId=null.
        val currentAfterRecommendations = MelneMexPlaybackQueue.current()
        Log.d(
            "MelneMexPlaybackQueue",
            "PLAYBACK_QUEUE_RECOMMENDATIONS_SYNC size=${MelneMexPlaybackQueue.size()} index=${MelneMexPlaybackQueue.index()} currentId=${currentAfterRecommendations?.videoId}"
        )
        // The queue is read after the log line, so the snapshot and the logged values come from
        // consecutive reads.
        queueItems.value = MelneMexPlaybackQueue.getItems()
        queueCurrentIndex.value = MelneMexPlaybackQueue.index()
    }
}
