/*
 * Holds one parsed remote library: its liked items, saved items and user playlists.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist

data class ZunoLibrarySnapshot(
    val likes: List<PlaybackHistoryItem>,
    val saved: List<PlaybackHistoryItem>,
    val playlists: List<ZunoUserPlaylist>,
)
