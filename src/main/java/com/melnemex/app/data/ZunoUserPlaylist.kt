package com.melnemex.app.data

/**
 * A user playlist, kept locally or on the server. createdAt and updatedAt are epoch milliseconds;
 * legacyId is the client-made id a playlist is bootstrapped to the server with.
 */
data class ZunoUserPlaylist(
    val id: String,
    val name: String,
    val createdAt: Long,
    val updatedAt: Long,
    val items: List<PlaybackHistoryItem>,
    val legacyId: String?,
    val origin: ZunoUserPlaylistOrigin,
)

/**
 * LOCAL playlists were made on this device, REMOTE ones came from the server, UNKNOWN ones were
 * stored before the origin was recorded.
 */
enum class ZunoUserPlaylistOrigin {
    LOCAL,
    REMOTE,
    UNKNOWN,
}
