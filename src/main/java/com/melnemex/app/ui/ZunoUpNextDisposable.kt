/*
 * Detaches the four up-next listeners when the enclosing DisposableEffect leaves composition. This
 * stops callbacks from writing into Compose state of a screen that is gone. Each listener is
 * removed from its own source, and no removal depends on another.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.melnemex.app.data.ZunoPlaylistState
import com.melnemex.app.data.ZunoRecommendationState
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.MelneMexPlaybackQueue

internal class ZunoUpNextDisposable(
    private val listener: ZunoRecommendationListener,
    private val playlistListener: ZunoPlaylistListener,
    private val mediaListener: ZunoMediaListener,
    private val queueListener: ZunoQueueListener
) : DisposableEffectResult {
    override fun dispose() {
        ZunoRecommendationState.removeListener(listener)
        ZunoPlaylistState.removeListener(playlistListener)
        GeckoMediaBridge.removeListener(mediaListener)
        MelneMexPlaybackQueue.removeListener(queueListener)
    }
}
