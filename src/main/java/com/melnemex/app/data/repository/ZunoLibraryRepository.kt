/*
 * Contract for liked and saved playback lists, with membership checks by video id and toggles that
 * return a Boolean.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.PlaybackHistoryItem

interface ZunoLibraryRepository {
    fun getLiked(): List<PlaybackHistoryItem>
    fun getSaved(): List<PlaybackHistoryItem>
    /**
     * Defaults to a no-op, so implementers without remote state need not override it.
     */
    suspend fun refresh() {}
    fun isLiked(videoId: String): Boolean
    fun isSaved(videoId: String): Boolean
    fun toggleLike(item: PlaybackHistoryItem): Boolean
    /**
     * Unless overridden, both async toggles run the synchronous toggle on the calling coroutine.
     */
    suspend fun toggleLikeAsync(item: PlaybackHistoryItem): Boolean = toggleLike(item)
    fun toggleSaved(item: PlaybackHistoryItem): Boolean
    suspend fun toggleSavedAsync(item: PlaybackHistoryItem): Boolean = toggleSaved(item)
}
