/*
 * Holds the history item that is playing now for the whole process. Writes are synchronized, and
 * the volatile field lets the current getter read without the lock.
 */
package com.melnemex.app.engine

import com.melnemex.app.data.PlaybackHistoryItem

/**
 * Shared holder for the history item that is currently playing.
 */
object MelneMexPlaybackContext {
    @Volatile
    private var currentItem: PlaybackHistoryItem? = null

    val current: PlaybackHistoryItem?
        get() = currentItem

    @Synchronized
    fun setCurrent(item: PlaybackHistoryItem) {
        currentItem = item
    }

    @Synchronized
    fun clear() {
        currentItem = null
    }

    @Synchronized
    fun updatePosition(positionMs: Long, durationMs: Long): PlaybackHistoryItem? {
        // Negative values are clamped to 0, so -1 is stored as 0. When no item is set, nothing is
        // stored and null is returned.
        return currentItem?.let { item ->
            val updated = item.copy(
                positionMs = positionMs.coerceAtLeast(0L),
                durationMs = durationMs.coerceAtLeast(0L)
            )
            currentItem = updated
            updated
        }
    }
}
