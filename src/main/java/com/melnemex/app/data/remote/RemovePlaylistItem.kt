/*
 * Removes one video from a playlist with DELETE on the IO dispatcher and returns supportRequest's
 * JSON unchanged.
 */
package com.melnemex.app.data.remote

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun removePlaylistItemIo(
    accessToken: String,
    playlistId: String,
    videoId: String,
): JSONObject = withContext(Dispatchers.IO) {
    ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "DELETE",
        path = "library/playlists/$playlistId/items/${URLEncoder.encode(videoId, "UTF-8")}",
        body = null,
    )
}
