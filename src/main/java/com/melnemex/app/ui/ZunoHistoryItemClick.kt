/*
 * Wraps one history item click as a no-argument callback that hands onItemClick the item and its
 * visible list.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.PlaybackHistoryItem

internal class ZunoHistoryItemClick(
    private val onItemClick: (PlaybackHistoryItem, List<PlaybackHistoryItem>) -> Unit,
    private val item: PlaybackHistoryItem,
    private val visibleItems: List<PlaybackHistoryItem>,
) : () -> Unit {
    override fun invoke() {
        onItemClick(item, visibleItems)
    }
}
