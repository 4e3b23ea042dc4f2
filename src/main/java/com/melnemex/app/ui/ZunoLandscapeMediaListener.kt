/*
 * Mirrors GeckoMediaBridge updates into Compose state for the landscape view, storing the full
 * state and a separate displayed position.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.GeckoMediaState

internal class ZunoLandscapeMediaListener(
    private val mediaState: MutableState<GeckoMediaState>,
    private val displayedPositionMs: MutableState<Long>
) : GeckoMediaBridge.Listener {
    override fun onMediaStateChanged(state: GeckoMediaState) {
        mediaState.value = state
        // A negative reported position, such as -1, is shown as 0.
        displayedPositionMs.value = state.positionMs.coerceAtLeast(0L)
    }
}
