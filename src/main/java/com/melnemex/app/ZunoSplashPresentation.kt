/*
 * Holds the splash screen's optional remote bitmap, duration and click action, with the duration
 * defaulting to 5000 ms.
 */
package com.melnemex.app

import android.graphics.Bitmap

internal data class ZunoSplashPresentation(
    val remoteBitmap: Bitmap?,
    val displayDurationMs: Long? = null,
    val clickAction: (() -> Unit)? = null,
) {
    val effectiveDisplayDurationMs: Long
        get() = displayDurationMs ?: 5_000L
}
