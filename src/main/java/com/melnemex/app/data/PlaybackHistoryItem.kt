/*
 * Describes one played video: its id, display text, links, progress in milliseconds, and when it
 * was last played.
 */
package com.melnemex.app.data

data class PlaybackHistoryItem(
    val videoId: String,
    val title: String,
    val artist: String,
    val thumbnailUrl: String,
    val videoUrl: String,
    val durationMs: Long,
    val positionMs: Long,
    val lastPlayedAt: Long,
)
