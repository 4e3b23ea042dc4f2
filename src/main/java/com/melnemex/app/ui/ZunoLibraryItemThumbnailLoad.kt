/*
 * Wraps thumbnail loading for one library item as a suspend call that hands the item's thumbnail
 * URL to ThumbnailLoader.
 */
package com.melnemex.app.ui

import android.graphics.Bitmap
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.ui.search.ThumbnailLoader

internal class ZunoLibraryItemThumbnailLoad(
    private val item: PlaybackHistoryItem,
) {
    suspend operator fun invoke(): Bitmap? = ThumbnailLoader.load(item.thumbnailUrl)
}
