/*
 * Ends the player screen's effect by unregistering both listeners it installed: the media listener
 * from GeckoMediaBridge and the video-ready listener from MelneMexUiBridge.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.MelneMexUiBridge

internal class ZunoPlayerMediaDisposable(
    private val mediaListener: ZunoPlayerMediaListener,
    private val videoReadyListener: ZunoPlayerVideoReadyListener
) : DisposableEffectResult {
    override fun dispose() {
        GeckoMediaBridge.removeListener(mediaListener)
        MelneMexUiBridge.removeVideoReadyListener(videoReadyListener)
    }
}
