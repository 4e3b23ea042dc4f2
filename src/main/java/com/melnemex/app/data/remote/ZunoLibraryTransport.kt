/*
 * Suspend contract for the remote library, where each call is authorized by an access token. The
 * fetch, bootstrap and add calls return a whole ZunoLibrarySnapshot, while the remove calls take
 * only a videoId and report a Boolean.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist

interface ZunoLibraryTransport {
    suspend fun getLibrary(accessToken: String): ZunoLibrarySnapshot
    suspend fun bootstrapLibrary(
        accessToken: String,
        likes: List<PlaybackHistoryItem>,
        saved: List<PlaybackHistoryItem>,
        playlists: List<ZunoUserPlaylist>,
    ): ZunoLibrarySnapshot

    suspend fun addLibraryLike(accessToken: String, item: PlaybackHistoryItem): ZunoLibrarySnapshot
    suspend fun removeLibraryLike(accessToken: String, videoId: String): Boolean

    suspend fun addLibrarySaved(accessToken: String, item: PlaybackHistoryItem): ZunoLibrarySnapshot
    suspend fun removeLibrarySaved(accessToken: String, videoId: String): Boolean
}
