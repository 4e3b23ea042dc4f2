/*
 * Defines the playlist store contract: only the eight non-suspend operations must be implemented,
 * and every suspend member has a default that ends in one of them. The Result methods turn a
 * Boolean outcome into Success or Failure, and the ForUser methods drop userId and delegate, so an
 * override at any level changes every method layered above it.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist

interface ZunoUserPlaylistRepository {
    fun getPlaylists(): List<ZunoUserPlaylist>
    fun getPlaylist(playlistId: String): ZunoUserPlaylist?
    fun createPlaylist(name: String): ZunoUserPlaylist?
    fun renamePlaylist(playlistId: String, newName: String): Boolean
    fun deletePlaylist(playlistId: String): Boolean
    fun addItemToPlaylist(playlistId: String, item: PlaybackHistoryItem): Boolean
    fun removeItemFromPlaylist(playlistId: String, videoId: String): Boolean
    fun isItemInPlaylist(playlistId: String, videoId: String): Boolean
    /**
     * Does nothing unless overridden.
     */
    suspend fun refresh() = Unit

    /**
     * The result is nullable so overrides can report failure.
     */
    suspend fun createPlaylistAsync(name: String): ZunoUserPlaylist? = createPlaylist(name)

    /**
     * Rename calls chain ForUser to Result to Async to renamePlaylist; delete follows the same
     * chain.
     */
    suspend fun renamePlaylistAsync(playlistId: String, newName: String): Boolean =
        renamePlaylist(playlistId, newName)

    suspend fun renamePlaylistResult(
        playlistId: String,
        newName: String
    ): ZunoPlaylistMutationResult {
        return if (renamePlaylistAsync(playlistId, newName)) {
            ZunoPlaylistMutationResult.Success
        } else {
            // A false result becomes a Failure created with no arguments, so the cause is not
            // passed on.
            ZunoPlaylistMutationResult.Failure()
        }
    }

    suspend fun renamePlaylistResultForUser(
        userId: String,
        playlistId: String,
        newName: String
    ): ZunoPlaylistMutationResult {
        // This default ignores userId.
        return renamePlaylistResult(playlistId, newName)
    }

    suspend fun deletePlaylistAsync(playlistId: String): Boolean =
        deletePlaylist(playlistId)

    suspend fun deletePlaylistResult(playlistId: String): ZunoPlaylistMutationResult {
        return if (deletePlaylistAsync(playlistId)) {
            ZunoPlaylistMutationResult.Success
        } else {
            ZunoPlaylistMutationResult.Failure()
        }
    }

    suspend fun deletePlaylistResultForUser(
        userId: String,
        playlistId: String
    ): ZunoPlaylistMutationResult {
        // This default also ignores userId.
        return deletePlaylistResult(playlistId)
    }

    suspend fun addItemToPlaylistAsync(playlistId: String, item: PlaybackHistoryItem): Boolean =
        addItemToPlaylist(playlistId, item)

    suspend fun removeItemFromPlaylistAsync(playlistId: String, videoId: String): Boolean =
        removeItemFromPlaylist(playlistId, videoId)
}
