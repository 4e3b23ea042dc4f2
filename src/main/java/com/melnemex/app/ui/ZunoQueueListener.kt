/*
 * Reacts to every queue change by incrementing the revision counter and copying the queue's items
 * and current index into Compose state.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.engine.MelneMexPlaybackQueue

internal class ZunoQueueListener(
    private val queueRevision: MutableState<Int>,
    private val queueItems: MutableState<List<PlaybackHistoryItem>>,
    private val queueCurrentIndex: MutableState<Int>
) : MelneMexPlaybackQueue.Listener {
    override fun onQueueChanged() {
        // The counter changes even when items and index compare equal, so effects keyed on it
        // still rerun.
        queueRevision.value = queueRevision.value + 1
        queueItems.value = MelneMexPlaybackQueue.getItems()
        queueCurrentIndex.value = MelneMexPlaybackQueue.index()
    }
}
