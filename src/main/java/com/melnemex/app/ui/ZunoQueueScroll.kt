/*
 * Animates the queue list to the current queue index; call it from a coroutine.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToQueueIndex(
    queueListState: LazyListState,
    queueCurrentIndex: MutableState<Int>
) {
    queueListState.animateScrollToItem(queueCurrentIndex.value)
}
