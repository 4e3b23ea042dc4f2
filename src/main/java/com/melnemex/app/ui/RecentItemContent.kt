/*
 * Shows the playback history entry at `index` with `ZunoListenAgainItem`, passing it a
 * `RecentClick` built from `onRecentClick` and that same entry.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melnemex.app.data.PlaybackHistoryItem

class RecentItemContent(
    private val items: List<PlaybackHistoryItem>,
    private val onRecentClick: (PlaybackHistoryItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val item = items[index]
        ZunoListenAgainItem(item = item, onClick = RecentClick(onRecentClick, item))
    }
}
