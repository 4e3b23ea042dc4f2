/*
 * Computes the delay before the startup splash is dismissed, which is the display duration floored
 * at zero.
 */
package com.melnemex.app

import kotlin.ranges.coerceAtLeast

internal object ZunoStartupSplashPolicy {
    const val NATIVE_RELEASE_FALLBACK_MS = 3_500L

    fun dismissalDelayMs(
        nativeSplashReleased: Boolean,
        displayDurationMs: Long,
    ): Long {
        val nativeReleaseAllowance = if (nativeSplashReleased) {
            0L
        } else {
            NATIVE_RELEASE_FALLBACK_MS
        }
        // If the native splash has not been released, 3500 ms is added, so -200 ms becomes 3500
        // and 2000 ms becomes 5500.
        return displayDurationMs.coerceAtLeast(0L) + nativeReleaseAllowance
    }
}
