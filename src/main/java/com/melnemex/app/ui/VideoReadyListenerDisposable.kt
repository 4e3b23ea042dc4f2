/*
 * Compose effect cleanup that unregisters the playlist video-ready listener from MelneMexUiBridge,
 * so it stops acting on events once the effect leaves composition.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.melnemex.app.engine.MelneMexUiBridge

internal class VideoReadyListenerDisposable(
    private val videoReadyListener: PlaylistVideoReadyListener
) : DisposableEffectResult {
    override fun dispose() {
        MelneMexUiBridge.removeVideoReadyListener(videoReadyListener)
    }
}
