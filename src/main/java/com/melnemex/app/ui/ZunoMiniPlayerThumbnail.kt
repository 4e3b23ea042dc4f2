/*
 * Loads the mini player item's thumbnail through ThumbnailLoader; may return a null bitmap.
 */
package com.melnemex.app.ui

import android.graphics.Bitmap

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.ui.search.ThumbnailLoader

internal suspend fun loadMiniPlayerThumbnail(item: PlaybackHistoryItem): Bitmap? {
    return ThumbnailLoader.load(item.thumbnailUrl)
}
