/*
 * Turns a list index into a key by applying key to that item.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.PlaybackHistoryItem

internal class LibraryItemKey(
    private val key: (PlaybackHistoryItem) -> Any,
    private val items: List<PlaybackHistoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
