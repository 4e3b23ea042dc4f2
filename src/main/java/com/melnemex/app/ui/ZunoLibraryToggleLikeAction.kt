/*
 * In a coroutine, this toggles the like state of one item and then reloads the liked list into
 * shared state.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.repository.ZunoLibraryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ZunoLibraryToggleLikeAction(
    private val coroutineScope: CoroutineScope,
    private val libraryRepository: ZunoLibraryRepository,
    private val item: PlaybackHistoryItem,
    private val likedItems: MutableState<List<PlaybackHistoryItem>>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            libraryRepository.toggleLikeAsync(item)
            // The list is read after the toggle call returns, so the state reflects the item's new
            // like state.
            likedItems.value = libraryRepository.getLiked()
        }
    }
}
