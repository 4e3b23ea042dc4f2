package com.melnemex.app.ui

import android.graphics.Bitmap
import com.melnemex.app.ui.search.SearchResult
import com.melnemex.app.ui.search.ThumbnailLoader

/**
 * Loads artwork for a search row from the URL in [SearchResult.thumbnailUrl]
 * through [ThumbnailLoader].
 */
suspend fun searchResultThumbnail(result: SearchResult): Bitmap? = ThumbnailLoader.load(result.thumbnailUrl)
