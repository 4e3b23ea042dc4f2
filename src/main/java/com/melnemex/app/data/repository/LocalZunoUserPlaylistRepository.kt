/*
 * Implements ZunoUserPlaylistRepository as a thin layer over the ZunoUserPlaylistStore object.
 * Each call adds the application context and returns the store's result unchanged, so creating,
 * renaming and deleting playlists and changing their items all go through that store.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist
import com.melnemex.app.data.ZunoUserPlaylistStore

class LocalZunoUserPlaylistRepository(context: Context) : ZunoUserPlaylistRepository {
    /**
     * The application context is kept so that no Activity is retained.
     */
    private val appContext = context.applicationContext

    override fun getPlaylists(): List<ZunoUserPlaylist> = ZunoUserPlaylistStore.getPlaylists(appContext)

    /**
     * The result is nullable, so callers must handle a null from the store before using the new
     * playlist.
     */
    override fun createPlaylist(name: String): ZunoUserPlaylist? =
        ZunoUserPlaylistStore.createPlaylist(appContext, name)

    override fun renamePlaylist(playlistId: String, newName: String): Boolean =
        ZunoUserPlaylistStore.renamePlaylist(appContext, playlistId, newName)

    override fun deletePlaylist(playlistId: String): Boolean =
        ZunoUserPlaylistStore.deletePlaylist(appContext, playlistId)

    override fun getPlaylist(playlistId: String): ZunoUserPlaylist? =
        ZunoUserPlaylistStore.getPlaylist(appContext, playlistId)

    override fun isItemInPlaylist(playlistId: String, videoId: String): Boolean =
        ZunoUserPlaylistStore.isItemInPlaylist(appContext, playlistId, videoId)

    /**
     * Items use the PlaybackHistoryItem type, so a history or library entry can be added without
     * conversion.
     */
    override fun addItemToPlaylist(playlistId: String, item: PlaybackHistoryItem): Boolean =
        ZunoUserPlaylistStore.addItemToPlaylist(appContext, playlistId, item)

    override fun removeItemFromPlaylist(playlistId: String, videoId: String): Boolean =
        ZunoUserPlaylistStore.removeItemFromPlaylist(appContext, playlistId, videoId)
}
