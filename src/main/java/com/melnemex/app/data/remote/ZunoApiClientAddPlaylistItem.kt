/*
 * Appends an item to the given playlist with a POST and returns the supportRequest response as it
 * comes back.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.PlaybackHistoryItem

internal suspend fun addPlaylistItemIo(accessToken: String, playlistId: String, item: PlaybackHistoryItem) = ZunoApiClient.supportRequest(accessToken, "POST", "library/playlists/$playlistId/items", item.toLibraryJson())
