/*
 * Renames a playlist with a PATCH whose body is {"name": name}, run on the IO dispatcher, and
 * returns supportRequest's JSON unchanged.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun renamePlaylistIo(
    accessToken: String,
    playlistId: String,
    name: String,
): JSONObject = withContext(Dispatchers.IO) {
    ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "PATCH",
        path = "library/playlists/$playlistId",
        body = JSONObject().put("name", name),
    )
}
