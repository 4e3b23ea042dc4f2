package com.melnemex.app.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * delta is the movement of one pointer event, not of the whole drag, so one long swipe can step
 * several images. The bounds checks keep selected within 0..lastIndex.
 */
class GalleryDragGestures(private val images: List<String>, private val selected: MutableState<Int>) : PointerInputEventHandler {
    // A horizontal drag of more than 40px steps to the next or previous image
    override suspend fun PointerInputScope.invoke() = detectHorizontalDragGestures { _, delta ->
        if (delta < -40 && selected.value < images.lastIndex) selected.value = selected.value + 1
        if (delta > 40 && selected.value > 0) selected.value = selected.value - 1
    }
}
