/*
 * Converts local playlists and history items to the remote library's JSON and parses library
 * responses back into app models. On the outgoing side, a playlist is serialized only if
 * legacyIdForBootstrap yields an id, and its items carry their list index as position. On the
 * incoming side, parseLibrarySnapshot reads the likes, saved and playlists arrays, drops entries
 * that are not JSON objects, and builds each playlist with parseRemotePlaylist, which drops rows
 * that have neither a playlistId nor a legacyId.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist
import com.melnemex.app.data.ZunoUserPlaylistOrigin
import org.json.JSONArray
import org.json.JSONObject

// Prefers an explicit legacy id; a playlist's own id only counts when it was created locally.
fun ZunoUserPlaylist.legacyIdForBootstrap(): String? =
    legacyId?.trim()?.takeIf { it.isNotEmpty() }
        ?: id.trim().takeIf { origin == ZunoUserPlaylistOrigin.LOCAL && it.isNotEmpty() }

/**
 * Throws IllegalArgumentException when legacyIdForBootstrap returns null, such as for a REMOTE
 * playlist with no legacyId. Positions are zero-based in list order, so three items get positions
 * 0, 1 and 2.
 */
fun ZunoUserPlaylist.toLibraryJson(): JSONObject {
    val playlistLegacyId = legacyIdForBootstrap()
        ?: throw IllegalArgumentException("A playlist without a trusted legacy identity cannot be bootstrapped.")
    return JSONObject()
        .put("legacyId", playlistLegacyId)
        .put("name", name)
        .put("items", JSONArray().apply {
            items.forEachIndexed { index, item ->
                put(item.toLibraryJson().put("position", index))
            }
        })
}

/**
 * videoId goes out under "mediaIdentity", which is the key asMediaSnapshot reads first when
 * parsing.
 */
fun PlaybackHistoryItem.toLibraryJson(): JSONObject = JSONObject()
    .put("mediaIdentity", videoId)
    .put("title", title)
    .put("artist", artist)
    .put("thumbnailUrl", thumbnailUrl)
    .put("videoUrl", videoUrl)
    .put("durationMs", durationMs)

/**
 * A missing array gives an empty list.
 */
fun parseLibrarySnapshot(data: JSONObject): ZunoLibrarySnapshot =
    ZunoLibrarySnapshot(
        likes = data.optJSONArray("likes").orEmpty().mapNotNull { it.asMediaSnapshot() },
        saved = data.optJSONArray("saved").orEmpty().mapNotNull { it.asMediaSnapshot() },
        playlists = data.optJSONArray("playlists").orEmpty().mapNotNull { value ->
            val row = value as? JSONObject ?: return@mapNotNull null
            parseRemotePlaylist(
                row = row,
                items = row.optJSONArray("items").orEmpty().mapNotNull { it.asMediaSnapshot() },
            )
        },
    )

fun parseRemotePlaylist(
    row: JSONObject,
    fallbackName: String? = null,
    fallbackLegacyId: String? = null,
    items: List<PlaybackHistoryItem> = emptyList(),
): ZunoUserPlaylist? {
    val remoteId = row.optStringOrNull("playlistId")?.trim()
    // The fallback applies only when "legacyId" is absent; blank values and JSON null become null.
    val legacyId = row.optString("legacyId", fallbackLegacyId.orEmpty()).trim().ifEmpty { null }
        ?.takeUnless { row.opt("legacyId") == JSONObject.NULL }
    // playlistId wins as the id, but legacyId is still stored. For example, a row with only
    // legacyId " abc " gets both id and legacyId "abc".
    val id = remoteId ?: legacyId ?: return null
    return ZunoUserPlaylist(
        id = id,
        name = row.optString("name", fallbackName.orEmpty()),
        createdAt = row.optLong("createdAt"),
        updatedAt = row.optLong("updatedAt"),
        items = items,
        legacyId = legacyId,
        origin = ZunoUserPlaylistOrigin.REMOTE,
    )
}

/**
 * A null array becomes an empty list. Elements are kept as opt returns them, and the callers'
 * casts later drop non-objects.
 */
private fun JSONArray?.orEmpty(): List<Any> =
    if (this == null) emptyList() else List(length()) { opt(it) }

/**
 * Missing fields become empty strings and durationMs becomes 0; library items carry no progress.
 */
private fun Any.asMediaSnapshot(): PlaybackHistoryItem? {
    // Returning null here lets mapNotNull drop the entry.
    val obj = this as? JSONObject ?: return null
    return PlaybackHistoryItem(
        videoId = obj.optString("mediaIdentity", obj.optString("videoId")),
        title = obj.optString("title"),
        artist = obj.optString("artist"),
        thumbnailUrl = obj.optString("thumbnailUrl"),
        videoUrl = obj.optString("videoUrl"),
        durationMs = obj.optLong("durationMs"),
        positionMs = 0L,
        lastPlayedAt = 0L,
    )
}
