/*
 * Creates a library playlist by POSTing its name and legacyId, then builds the playlist from the
 * reply with parseRemotePlaylist.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.ZunoUserPlaylist
import org.json.JSONObject

suspend fun createPlaylistIo(
    accessToken: String,
    name: String,
    legacyId: String?
): ZunoUserPlaylist {
    // In org.json, putting a null value removes the key, so a null legacyId is left out of the
    // body.
    val requestBody = JSONObject()
        .put("name", name)
        .put("legacyId", legacyId)

    // The request values are passed as fallbacks, and a null parse result raises
    // IllegalStateException.
    return parseRemotePlaylist(
        row = ZunoApiClient.supportRequest(
            accessToken = accessToken,
            method = "POST",
            path = "library/playlists",
            body = requestBody
        ),
        fallbackName = name,
        fallbackLegacyId = legacyId
    ) ?: throw IllegalStateException("Playlist creation response did not contain an identity.")
}
