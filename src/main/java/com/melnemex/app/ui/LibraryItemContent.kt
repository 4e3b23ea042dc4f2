package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.repository.ZunoLibraryRepository

import kotlinx.coroutines.CoroutineScope

/**
 * Draws one library row. Clicks receive visibleItems along with the tapped item.
 */
private class LibraryItemContent(
    private val items: List<PlaybackHistoryItem>,
    private val onItemClick: (PlaybackHistoryItem, List<PlaybackHistoryItem>) -> Unit,
    private val visibleItems: List<PlaybackHistoryItem>,
    private val coroutineScope: CoroutineScope,
    private val libraryRepository: ZunoLibraryRepository,
    private val selectedSection: MutableState<String>,
    private val likedItems: MutableState<Set<String>>,
    private val savedItems: MutableState<Set<String>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading .value here recomposes the row whenever the section changes.
        val section = selectedSection.value
        // Keyed on visibleItems, so a new list instance rebuilds the click action.
        val onClick = remember(onItemClick, item, visibleItems) {
            libraryItemClickAction(onItemClick, item, visibleItems)
        }
        // selectedSection is not a key. The action gets the holder and reads the section when it
        // runs.
        val onAction = remember(coroutineScope, libraryRepository, item) {
            libraryItemActionAction(coroutineScope, selectedSection, libraryRepository, item, likedItems, savedItems)
        }
        ZunoLibraryItem(item, section, onClick, onAction)
    }
}
