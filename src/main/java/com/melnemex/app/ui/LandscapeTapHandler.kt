/*
 * Tapping the element this handler is attached to shows the landscape controls and the orientation
 * button. The three state holders are shared with the code that builds this handler.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class LandscapeTapHandler(
private val showLandscapeControls: MutableState<Boolean>,
private val showOrientationButton: MutableState<Boolean>,
private val orientationButtonTrigger: MutableState<Int>,
) : PointerInputEventHandler {
override suspend fun PointerInputScope.invoke() {
    // Runs until its coroutine is cancelled, so every tap runs this block again.
    detectTapGestures {
        showLandscapeControls.value = true
        revealOrientationButton(showOrientationButton, orientationButtonTrigger)
    }
}
}
