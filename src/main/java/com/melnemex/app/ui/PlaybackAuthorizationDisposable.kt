/*
 * Compose effect cleanup that sets the engine's playback authorization provider to null. It then
 * clears the entitlement gate's authorization with the reason "shell_disposed".
 */
package com.melnemex.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.melnemex.app.data.repository.PlaybackEntitlementGate
import com.melnemex.app.engine.GeckoEngine

internal class PlaybackAuthorizationDisposable(
    private val playbackEntitlementGate: PlaybackEntitlementGate
) : DisposableEffectResult {
    override fun dispose() {
        GeckoEngine.setNewPlaybackAuthorizationProvider(null)
        playbackEntitlementGate.clearAuthorization("shell_disposed")
    }
}
