/*
 * Unregisters the player's stall listener from MelneMexUiBridge once its Compose effect is
 * disposed.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.melnemex.app.engine.MelneMexUiBridge

internal class ZunoPlayerStallDisposable(
    private val stallListener: ZunoPlayerStallListener
) : DisposableEffectResult {
    override fun dispose() {
        MelneMexUiBridge.removePlaybackStallListener(stallListener)
    }
}
