/*
 * Loads a playback history item's thumbnail by passing its thumbnailUrl to ThumbnailLoader.load.
 */
package com.melnemex.app.ui

import android.graphics.Bitmap

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.ui.search.ThumbnailLoader

suspend fun loadPlaylistVideoThumbnail(
    item: PlaybackHistoryItem,
): Bitmap? = ThumbnailLoader.load(item.thumbnailUrl)
