/*
 * Draws one video row inside an opened playlist by index. The item at that index gets a remembered
 * click handler, a like flag read from the library repository, a remembered like toggle and a
 * remembered playlist action built from ZunoLibraryRemoveFromPlaylistAction, and all of them go to
 * ZunoPlaylistVideoCard. The likedItems, userPlaylists and selectedPlaylist holders reach the
 * actions by reference.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist
import com.melnemex.app.data.repository.ZunoLibraryRepository
import com.melnemex.app.data.repository.ZunoUserPlaylistRepository

import kotlinx.coroutines.CoroutineScope

internal class PlaylistVideoItemContent(
    private val items: List<PlaybackHistoryItem>,
    private val onItemClick: (PlaybackHistoryItem, List<PlaybackHistoryItem>) -> Unit,
    private val activePlaylist: ZunoUserPlaylist,
    private val libraryRepository: ZunoLibraryRepository,
    private val coroutineScope: CoroutineScope,
    private val userPlaylistRepository: ZunoUserPlaylistRepository,
    private val likedItems: MutableState<List<PlaybackHistoryItem>>,
    private val userPlaylists: MutableState<List<ZunoUserPlaylist>>,
    private val selectedPlaylist: MutableState<ZunoUserPlaylist?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val onClick = remember(onItemClick, item, activePlaylist) {
            ZunoLibraryItemClick(onItemClick, item, activePlaylist)
        }
        // Not wrapped in remember, so the repository is asked again on every recomposition of this
        // row.
        val liked = libraryRepository.isLiked(item.videoId)
        val onLikeToggle = remember(coroutineScope, libraryRepository, item) {
            ZunoLibraryToggleLikeAction(coroutineScope, libraryRepository, item, likedItems)
        }
        // Keyed on activePlaylist too, so a handler built for one playlist is not reused after
        // another playlist is opened.
        val onAddToPlaylist = remember(coroutineScope, userPlaylistRepository, activePlaylist, item) {
            ZunoLibraryRemoveFromPlaylistAction(coroutineScope, userPlaylistRepository, activePlaylist, item, userPlaylists, selectedPlaylist)
        }
        ZunoPlaylistVideoCard(item, onClick, liked, onLikeToggle, onAddToPlaylist)
    }
}
