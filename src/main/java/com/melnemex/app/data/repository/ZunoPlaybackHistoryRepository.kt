/*
 * Contract for a playback history keyed by video id. Every mutating call except clearHistory
 * returns a list of history items.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.PlaybackHistoryItem

interface ZunoPlaybackHistoryRepository {
    fun getHistory(): List<PlaybackHistoryItem>

    fun getItem(videoId: String): PlaybackHistoryItem?

    fun upsert(item: PlaybackHistoryItem): List<PlaybackHistoryItem>

    fun updatePosition(
        videoId: String,
        positionMs: Long,
        durationMs: Long,
    ): List<PlaybackHistoryItem>

    fun remove(videoId: String): List<PlaybackHistoryItem>

    fun clearHistory()
}
