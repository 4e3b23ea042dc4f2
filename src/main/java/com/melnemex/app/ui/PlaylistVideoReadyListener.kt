/*
 * Links video-ready events to a pending playlist load. When the ready video matches the stored
 * first video id, it requests that playlist's items.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.engine.MelneMexUiBridge

class PlaylistVideoReadyListener(
    private val playlistIdState: MutableState<String>,
    private val firstVideoIdState: MutableState<String>
) : MelneMexUiBridge.VideoReadyListener {
    override fun onVideoReady(videoId: String) {
        val id = videoId.trim()
        if (id.isEmpty()) return
        val pendingId = playlistIdState.value
        // Without a pending playlist id there is nothing to load.
        if (pendingId.isEmpty()) return

        val firstVideoId = firstVideoIdState.value
        // For example, a ready id of " abc " trims to "abc", so items are requested only if the
        // first video state holds "abc".
        if (firstVideoId == id) {
            val accepted = MelneMexUiBridge.requestPlaylistItems(id, pendingId)
            if (accepted) {
                // Clearing the id stops later events for the same video from asking again, while a
                // rejected request leaves it set so the next event retries.
                firstVideoIdState.value = ""
            }
        }
    }
}
