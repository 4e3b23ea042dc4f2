/*
 * Deletes a library playlist by sending a DELETE with no body through supportRequest on the IO
 * dispatcher, and returns the response object as is.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ZunoApiClient.deletePlaylistIo(accessToken: String, playlistId: String): JSONObject =
    withContext(Dispatchers.IO) {
        supportRequest(accessToken, "DELETE", "library/playlists/$playlistId", null)
    }
