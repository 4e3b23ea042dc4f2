/*
 * Copies each media state reported by GeckoMediaBridge into a Compose MutableState, so the
 * floating UI recomposes when the state changes.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.GeckoMediaState

internal class ZunoFloatingMediaListener(
    private val mediaState: MutableState<GeckoMediaState>
) : GeckoMediaBridge.Listener {
    override fun onMediaStateChanged(state: GeckoMediaState) {
        mediaState.value = state
    }
}
