/*
 * Removes the landscape media listener from GeckoMediaBridge when its Compose effect leaves
 * composition or restarts.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.melnemex.app.engine.GeckoMediaBridge

internal class ZunoLandscapeMediaDisposable(
    private val listener: ZunoLandscapeMediaListener
) : DisposableEffectResult {
    override fun dispose() {
        GeckoMediaBridge.removeListener(listener)
    }
}
