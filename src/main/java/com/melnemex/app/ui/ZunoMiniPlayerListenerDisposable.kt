/*
 * Returned from a DisposableEffect; disposing it unregisters the mini player listener from
 * GeckoMediaBridge.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.melnemex.app.engine.GeckoMediaBridge

internal class ZunoMiniPlayerListenerDisposable(
    private val listener: ZunoMiniPlayerListener
) : DisposableEffectResult {
    override fun dispose() { GeckoMediaBridge.removeListener(listener) }
}
