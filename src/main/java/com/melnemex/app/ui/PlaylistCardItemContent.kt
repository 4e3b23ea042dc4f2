/*
 * Draws one playlist card in a lazy list by index. The playlist at that index goes into a
 * full-width rounded Surface, whose click runs a remembered select action, and
 * ZunoPlaylistRowContent fills the card. The constructor holds the shared state for rename,
 * delete, mutation, errors and selection, and every holder except selectedPlaylist goes straight
 * to the row.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melnemex.app.data.ZunoUserPlaylist

internal class PlaylistCardItemContent(
    private val items: List<ZunoUserPlaylist>,
    private val selectedPlaylist: MutableState<ZunoUserPlaylist?>,
    private val renameDraft: MutableState<String>,
    private val activePlaylistUserId: String,
    private val playlistMutationId: MutableState<String?>,
    private val renameTarget: MutableState<ZunoUserPlaylist?>,
    private val playlistActionError: MutableState<String?>,
    private val playlistDialogUserId: MutableState<String?>,
    private val deleteTarget: MutableState<ZunoUserPlaylist?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed only on item, so the action is rebuilt when the row shows another playlist;
        // selectedPlaylist is captured as a state reference.
        val onClick = remember(item) {
            ZunoLibrarySelectPlaylistAction(item, selectedPlaylist)
        }
        // Padding comes before clickable, so the 20 dp and 6 dp margins lie outside the touch
        // area.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            ZunoPlaylistRowContent(item, renameDraft, activePlaylistUserId, playlistMutationId, renameTarget, playlistActionError, playlistDialogUserId, deleteTarget)
        }
    }
}
