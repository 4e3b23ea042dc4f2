/*
 * Loads a recommendation's thumbnail through ThumbnailLoader from its URL; may return null.
 */
package com.melnemex.app.ui

import android.graphics.Bitmap

import com.melnemex.app.data.ZunoRecommendationItem
import com.melnemex.app.ui.search.ThumbnailLoader

private suspend fun loadUpNextThumbnail(item: ZunoRecommendationItem): Bitmap? {
    return ThumbnailLoader.load(item.thumbnailUrl)
}
