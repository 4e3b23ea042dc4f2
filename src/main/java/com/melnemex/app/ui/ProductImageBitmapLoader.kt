/*
 * Turns an image string into a Bitmap for composables. The result is null until loading finishes,
 * or when there is no image.
 */
package com.melnemex.app.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import com.melnemex.app.ui.search.ThumbnailLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun rememberProductImageBitmap(image: String?): Bitmap? {
    // Loads the thumbnail off the main thread
    val bitmap by produceState<Bitmap?>(initialValue = null, image) {
        // The load restarts whenever image changes; a null image yields null without calling
        // ThumbnailLoader.
        value = image?.let {
            withContext(Dispatchers.IO) { ThumbnailLoader.load(it) }
        }
    }
    return bitmap
}
