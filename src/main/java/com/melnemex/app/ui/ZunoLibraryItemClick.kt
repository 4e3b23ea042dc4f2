/*
 * Turns a tap on a library item into an onItemClick call, passing the tapped item together with
 * the active playlist's items.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist

internal class ZunoLibraryItemClick(
    private val onItemClick: (PlaybackHistoryItem, List<PlaybackHistoryItem>) -> Unit,
    private val item: PlaybackHistoryItem,
    private val activePlaylist: ZunoUserPlaylist,
) : () -> Unit {
    override fun invoke() {
        onItemClick(item, activePlaylist.items)
    }
}
