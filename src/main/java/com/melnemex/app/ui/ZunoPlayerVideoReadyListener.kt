/*
 * Decides which item the player adopts when MelneMexUiBridge reports a video as ready. A report
 * that matches MelneMexPlaybackContext is taken at once. A mismatch is dropped and logged if a
 * transition is underway or if MelneMexVideoReadyPolicy refuses adoption. An accepted id resolves
 * to its queue entry, or to a new item built from GeckoMediaBridge state, and that item then
 * becomes current in both the context and the Compose state.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.engine.GeckoEngine
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.MelneMexPlaybackContext
import com.melnemex.app.engine.MelneMexPlaybackDiagnostics
import com.melnemex.app.engine.MelneMexPlaybackQueue
import com.melnemex.app.engine.MelneMexUiBridge
import com.melnemex.app.engine.MelneMexVideoReadyPolicy

internal class ZunoPlayerVideoReadyListener(
    private val currentItem: MutableState<PlaybackHistoryItem?>
) : MelneMexUiBridge.VideoReadyListener {
    override fun onVideoReady(videoId: String) {
        // Trimming lets padded ids match the context, and a blank id names no video, so nothing
        // changes.
        val readyVideoId = videoId.trim()
        if (readyVideoId.isEmpty()) return

        val expectedContext = MelneMexPlaybackContext.current
        // The expected video became ready, so the context needs no change and only the Compose
        // state is updated.
        if (expectedContext?.videoId == readyVideoId) {
            currentItem.value = expectedContext
            return
        }
        // A mismatched id that arrives during a transition is treated as a late report from the
        // previous video and is dropped.
        if (expectedContext != null && GeckoMediaBridge.state.transitioning) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_VIDEO_READY_IGNORED",
                "readyMediaId=$readyVideoId expectedMediaId=${expectedContext.videoId}"
            )
            return
        }
        val activeIdentity = GeckoEngine.currentPlaybackIdentity()
        val mediaState = GeckoMediaBridge.state
        val externalAdoptionAllowed = MelneMexVideoReadyPolicy.isExternalAdoptionAllowed(
            activeIdentity?.mediaId,
            expectedContext?.videoId,
            readyVideoId,
            mediaState.playing,
            mediaState.transitioning
        )
        if (!externalAdoptionAllowed) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_VIDEO_READY_IGNORED_ACTIVE_PLAYBACK",
                "readyMediaId=$readyVideoId activeMediaId=${activeIdentity?.mediaId.orEmpty()} contextMediaId=${expectedContext?.videoId.orEmpty()} generation=${activeIdentity?.id ?: 0L}"
            )
            return
        }

        // Sync to the queued item for the ready video, if there is one
        val synced = MelneMexPlaybackQueue.syncToVideoId(readyVideoId)
        if (synced != null) {
            MelneMexPlaybackContext.setCurrent(synced)
            currentItem.value = synced
            return
        }

        val reportedState = GeckoMediaBridge.state
        // Blank titles and the placeholder "Project Player" fall back to a fixed Spanish label.
        val mediaTitle = reportedState.title?.takeIf { it.isNotBlank() && it != "Project Player" }
            ?: "Reproduciendo en ZUNO"
        val mediaArtist = reportedState.artist
        val mediaThumbnail = "https://i.ytimg.com/vi/$readyVideoId/hqdefault.jpg"
        val mediaPermalink = "https://www.youtube.com/watch?v=$readyVideoId"
        // A negative duration or position from the bridge, such as -1, is stored as 0.
        val mediaDuration = reportedState.durationMs.coerceAtLeast(0L)
        val mediaPosition = reportedState.positionMs.coerceAtLeast(0L)

        val newItem = PlaybackHistoryItem(
            readyVideoId,
            mediaTitle,
            mediaArtist,
            mediaThumbnail,
            mediaPermalink,
            mediaDuration,
            mediaPosition,
            System.currentTimeMillis()
        )

        // Not queued: build an item from the reported media state and adopt it
        val finalItem = MelneMexPlaybackQueue.adoptCurrent(newItem)
        // The item returned by adoptCurrent, not newItem, becomes current in both places.
        MelneMexPlaybackContext.setCurrent(finalItem)
        currentItem.value = finalItem
    }
}
