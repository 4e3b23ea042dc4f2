package com.melnemex.app.ui

import android.graphics.Bitmap
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.ui.search.ThumbnailLoader

/**
 * Loads the Recently Played artwork through the same [ThumbnailLoader] used by
 * Search and ZUNO rows.
 */
suspend fun recentPlaybackThumbnail(item: PlaybackHistoryItem): Bitmap? = ThumbnailLoader.load(item.thumbnailUrl)
