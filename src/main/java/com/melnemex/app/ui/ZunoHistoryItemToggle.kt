/*
 * Toggles a history item's liked or saved state as a no-argument callback, picking the collection
 * from the selected section. Each branch launches a coroutine in the given scope that calls the
 * repository toggle and then reloads that collection's list into its state.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.repository.ZunoLibraryRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ZunoHistoryItemToggle(
    private val coroutineScope: CoroutineScope,
    private val selectedSection: MutableState<String>,
    private val libraryRepository: ZunoLibraryRepository,
    private val item: PlaybackHistoryItem,
    private val likedItems: MutableState<List<PlaybackHistoryItem>>,
    private val savedItems: MutableState<List<PlaybackHistoryItem>>,
) : () -> Unit {
    override fun invoke() {
        // Only the exact value "LIKED" takes this branch; any other section toggles saved.
        if (selectedSection.value == "LIKED") {
            coroutineScope.launch {
                libraryRepository.toggleLikeAsync(item)
                // The reload runs after toggleLikeAsync returns, and assigning the state lets
                // Compose readers recompose.
                likedItems.value = libraryRepository.getLiked()
            }
        } else {
            coroutineScope.launch {
                libraryRepository.toggleSavedAsync(item)
                savedItems.value = libraryRepository.getSaved()
            }
        }
    }
}
