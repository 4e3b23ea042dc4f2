/*
 * Holds the latest recommendation list for one video and pushes it to registered listeners.
 * publish normalizes the id, filters the list, stores both and notifies every listener
 * synchronously on the caller's thread. addListener replays the current state to a new listener
 * once an id exists. clear resets the state without notifying anyone, so listeners keep their last
 * list.
 */
package com.melnemex.app.data

import java.util.concurrent.CopyOnWriteArraySet

object ZunoRecommendationState {
    /**
     * Copy-on-write lets listeners be added or removed while publish iterates over them.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()

    @Volatile private var currentVideoId: String = ""
    @Volatile private var currentRecommendations: List<ZunoRecommendationItem> = emptyList()

    interface Listener {
        fun onRecommendationsChanged(
            currentVideoId: String,
            recommendations: List<ZunoRecommendationItem>,
        )
    }

    @Synchronized
    fun publish(videoId: String, recommendations: List<ZunoRecommendationItem>) {
        val normalizedVideoId = videoId.trim()
        // A blank id is ignored, leaving the previous state untouched.
        if (normalizedVideoId.isEmpty()) return

        currentVideoId = normalizedVideoId
        // For video cur, items [A, "", cur, A, B] become [A, B]: first occurrences are kept in
        // order, capped at 50.
        currentRecommendations = recommendations
            .asSequence()
            .filter { it.videoId.isNotBlank() }
            .filter { it.videoId != normalizedVideoId }
            .distinctBy { it.videoId }
            .take(50)
            .toList()

        listeners.forEach { it.onRecommendationsChanged(currentVideoId, currentRecommendations) }
    }

    fun getCurrentVideoId(): String = currentVideoId

    fun getRecommendations(): List<ZunoRecommendationItem> = currentRecommendations

    fun addListener(listener: Listener) {
        listeners.add(listener)
        val videoId = currentVideoId
        // Nothing is replayed before the first publish or after clear.
        if (videoId.isNotBlank()) {
            listener.onRecommendationsChanged(videoId, currentRecommendations)
        }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun clear() {
        currentVideoId = ""
        currentRecommendations = emptyList()
    }
}
