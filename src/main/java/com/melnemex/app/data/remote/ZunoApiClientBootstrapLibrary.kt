/*
 * Uploads local likes, saved items and playlists in one POST to library/bootstrap and parses the
 * reply into a library snapshot.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun bootstrapLibraryIo(
    accessToken: String,
    likes: List<PlaybackHistoryItem>,
    saved: List<PlaybackHistoryItem>,
    playlists: List<ZunoUserPlaylist>,
): ZunoLibrarySnapshot {
    val body = JSONObject()
        .put("likes", JSONArray().also { items -> likes.forEach { items.put(it.toLibraryJson()) } })
        .put("saved", JSONArray().also { items -> saved.forEach { items.put(it.toLibraryJson()) } })
        .put("playlists", JSONArray().also { items ->
            playlists.filter { it.legacyIdForBootstrap() != null }
                .forEach { items.put(it.toLibraryJson()) }
        })
    return parseLibrarySnapshot(ZunoApiClient.supportRequest(accessToken, "POST", "library/bootstrap", body))
}
