/*
 * Suspend lambda that loads the thumbnail bitmap from one history item's thumbnailUrl through
 * ThumbnailLoader. The result may be null.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.ui.search.ThumbnailLoader

internal class ThumbnailBitmapLoader(
    private val item: PlaybackHistoryItem
) : suspend () -> android.graphics.Bitmap? {
    override suspend fun invoke(): android.graphics.Bitmap? = ThumbnailLoader.load(item.thumbnailUrl)
}
