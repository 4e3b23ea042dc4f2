/*
 * Playback progress record read when choosing a resume position, with nullable last-played and
 * update timestamps.
 */
package com.melnemex.app.data.remote

data class UserPlaybackProgressRecord(
    val contentId: String,
    val lastPositionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val lastPlayedAt: String?,
    val updatedAt: String?,
    val title: String? = null,
    val thumbnailUrl: String? = null
)
