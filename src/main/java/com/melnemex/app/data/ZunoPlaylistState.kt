/*
 * Keeps the current video's playlist in memory and pushes each accepted publish to registered
 * listeners; a newly added listener gets the current playlist replayed at once. publish and clear
 * are synchronized, while reads go through the volatile fields.
 */
package com.melnemex.app.data

import java.util.concurrent.CopyOnWriteArraySet

object ZunoPlaylistState {
    private val listeners = CopyOnWriteArraySet<Listener>()
    @Volatile
    var currentVideoId: String = ""
        private set
    @Volatile
    private var currentPlaylistId: String = ""
    @Volatile
    private var currentItems: List<ZunoRecommendationItem> = emptyList()

    val playlistId: String
        get() = currentPlaylistId

    val items: List<ZunoRecommendationItem>
        get() = currentItems

    @Synchronized
    fun publish(videoId: String, playlistId: String, items: List<ZunoRecommendationItem>) {
        val activeVideoId = videoId.trim()
        val activePlaylistId = playlistId.trim()
        if (activeVideoId.isEmpty() || activePlaylistId.isEmpty()) return

        // Drops blank video ids, keeps the first entry for each duplicate id and caps the list at
        // 50; for example, items a, blank, a, b become a, b.
        val safeItems = items
            .asSequence()
            .filter { it.videoId.isNotBlank() }
            .distinctBy { it.videoId }
            .take(50)
            .toList()
        currentVideoId = activeVideoId
        currentPlaylistId = activePlaylistId
        currentItems = safeItems
        // Listeners run on the publishing thread while the lock is held.
        listeners.forEach { it.onPlaylistItemsChanged(currentVideoId, currentPlaylistId, currentItems) }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
        // Replay the current playlist to the new listener, if one is active.
        val videoId = currentVideoId
        val playlistId = currentPlaylistId
        if (videoId.isNotBlank() && playlistId.isNotBlank()) {
            listener.onPlaylistItemsChanged(videoId, playlistId, currentItems)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun clear() {
        currentVideoId = ""
        currentPlaylistId = ""
        currentItems = emptyList()
    }

    fun interface Listener {
        fun onPlaylistItemsChanged(
            currentVideoId: String,
            playlistId: String,
            items: List<ZunoRecommendationItem>
        )
    }
}
