/*
 * Tapping the element this handler is attached to shows only the orientation button, using the
 * shared state holders it is given.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class OrientationTapHandler(
private val showOrientationButton: MutableState<Boolean>,
private val orientationButtonTrigger: MutableState<Int>,
) : PointerInputEventHandler {
override suspend fun PointerInputScope.invoke() {
    // Unlike the landscape handler, this leaves the landscape controls untouched.
    detectTapGestures {
        revealOrientationButton(showOrientationButton, orientationButtonTrigger)
    }
}
}
