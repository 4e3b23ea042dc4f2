/*
 * Renders one row of a lazy library list by index: it takes the item at that index, reads the
 * current section, builds click and toggle handlers under remember, and passes all four to
 * ZunoLibraryItem.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.repository.ZunoLibraryRepository

import kotlinx.coroutines.CoroutineScope

internal class LibraryItemContent(
    private val items: List<PlaybackHistoryItem>,
    private val onItemClick: (PlaybackHistoryItem, List<PlaybackHistoryItem>) -> Unit,
    private val visibleItems: List<PlaybackHistoryItem>,
    private val coroutineScope: CoroutineScope,
    private val libraryRepository: ZunoLibraryRepository,
    private val selectedSection: MutableState<String>,
    private val likedItems: MutableState<List<PlaybackHistoryItem>>,
    private val savedItems: MutableState<List<PlaybackHistoryItem>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading the state value here means a change of section recomposes this row.
        val section = selectedSection.value
        val onClick = remember(onItemClick, item, visibleItems) {
            ZunoHistoryItemClick(onItemClick, item, visibleItems)
        }
        // Only the scope, repository and item key this handler; the state holders go in as
        // references, so the handler sees their later values.
        val onAction = remember(coroutineScope, libraryRepository, item) {
            ZunoHistoryItemToggle(coroutineScope, selectedSection, libraryRepository, item, likedItems, savedItems)
        }
        ZunoLibraryItem(item, section, onClick, onAction)
    }
}
