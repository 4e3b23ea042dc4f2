/*
 * Unregisters the floating-media listener from GeckoMediaBridge when Compose disposes the effect
 * that added it.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.melnemex.app.engine.GeckoMediaBridge

internal class ZunoFloatingMediaDisposable(
    private val listener: ZunoFloatingMediaListener
) : DisposableEffectResult {
    override fun dispose() {
        GeckoMediaBridge.removeListener(listener)
    }
}
