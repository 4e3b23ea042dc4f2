package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoRecommendationItem
import com.melnemex.app.engine.MelneMexPlaybackContext
import com.melnemex.app.engine.MelneMexPlaybackQueue

/** Shows the orientation button; each call restarts the wait that hides it again. */
internal fun revealOrientationButton(showOrientationButton: MutableState<Boolean>, orientationButtonTrigger: MutableState<Int>) {
    showOrientationButton.value = true
    orientationButtonTrigger.value += 1
}

/**
 * A playlist's items, sent by the page after its first video started, become the queue around the
 * video that plays. Items for a video that no longer plays are dropped.
 */
internal fun applyPlaylistRefreshToPlaybackState(currentVideoId: String, playlistId: String, items: List<ZunoRecommendationItem>) {
    val current = currentVideoId.trim()
    if (MelneMexPlaybackContext.current?.videoId != current || items.isEmpty()) return
    val queue = items.sortedBy { it.position }.map {
        PlaybackHistoryItem(
            videoId = it.videoId,
            title = it.title,
            artist = it.artist,
            thumbnailUrl = it.thumbnailUrl,
            videoUrl = it.videoUrl.ifBlank { "https://www.youtube.com/watch?v=${it.videoId}&list=$playlistId" },
            durationMs = 0L,
            positionMs = 0L,
            lastPlayedAt = 0L,
        )
    }
    MelneMexPlaybackQueue.setQueue(queue, current, preserveManualNext = true)
}
