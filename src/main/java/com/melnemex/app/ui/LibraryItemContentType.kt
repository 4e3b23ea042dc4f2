/*
 * Turns a list index into a content type by applying contentType to that item.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.PlaybackHistoryItem

internal class LibraryItemContentType(
    private val contentType: (PlaybackHistoryItem) -> Any?,
    private val items: List<PlaybackHistoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
