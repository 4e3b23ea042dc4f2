/*
 * Hides the landscape player controls after a three-second delay.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun HideLandscapeControls(isPlayerLandscape: Boolean, showLandscapeControls: MutableState<Boolean>) {
    if (isPlayerLandscape && showLandscapeControls.value) {
        // If the calling coroutine is cancelled during this wait, the controls stay visible.
        delay(3000L)
        showLandscapeControls.value = false
    }
}
