package com.melnemex.app.ui

import android.graphics.Bitmap
import com.melnemex.app.ui.search.SearchResult
import com.melnemex.app.ui.search.ThumbnailLoader

/**
 * Loads the artwork for a ZUNO "For You" row, reusing the same [ThumbnailLoader]
 * that drives Search and Recently Played thumbnails.
 */
suspend fun zunoForYouThumbnail(item: SearchResult): Bitmap? = ThumbnailLoader.load(item.thumbnailUrl)
