/*
 * In a coroutine, this removes one item from the active playlist, reloads the user playlists, and
 * writes the fresh list and the fresh selection into shared state.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist
import com.melnemex.app.data.repository.ZunoUserPlaylistRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ZunoLibraryRemoveFromPlaylistAction(
    private val coroutineScope: CoroutineScope,
    private val userPlaylistRepository: ZunoUserPlaylistRepository,
    private val activePlaylist: ZunoUserPlaylist,
    private val item: PlaybackHistoryItem,
    private val userPlaylists: MutableState<List<ZunoUserPlaylist>>,
    private val selectedPlaylist: MutableState<ZunoUserPlaylist?>,
) : () -> Unit {
    override fun invoke() {
        coroutineScope.launch {
            // The refresh and the read come after the removal in the same coroutine, so the lists
            // written to state are read only once the removal call returns.
            userPlaylistRepository.removeItemFromPlaylistAsync(activePlaylist.id, item.videoId)
            userPlaylistRepository.refresh()
            val refreshedUserPlaylists = userPlaylistRepository.getPlaylists()
            // The list is replaced first and the selection is taken from it; if the active
            // playlist's id is missing after the refresh, the selection becomes null.
            userPlaylists.value = refreshedUserPlaylists
            // Re-select the playlist from the refreshed list so its updated items are shown
            selectedPlaylist.value = refreshedUserPlaylists.firstOrNull { library ->
                library.id == activePlaylist.id
            }
        }
    }
}
