/*
 * Draws one playlist row: its name and item count, plus an actions menu whose rename and delete
 * callbacks only write the shared dialog state passed in. Each callback records the active user
 * for the dialog, clears any earlier action error and sets the target playlist, and rename also
 * fills the draft. Actions are enabled only while no playlist mutation is in progress.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.melnemex.app.data.ZunoUserPlaylist

@Composable
internal fun ZunoPlaylistRowContent(
    playlist: ZunoUserPlaylist,
    renameDraft: MutableState<String>,
    activePlaylistUserId: String,
    playlistMutationId: MutableState<String?>,
    renameTarget: MutableState<ZunoUserPlaylist?>,
    playlistActionError: MutableState<String?>,
    playlistDialogUserId: MutableState<String?>,
    deleteTarget: MutableState<ZunoUserPlaylist?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column the width the menu leaves, so long names do not push the
        // menu off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(playlist.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            // The count comes from the items list size, so a playlist with 3 items shows "3
            // elementos".
            Text("${playlist.items.size} elementos", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The second argument is true only while playlistMutationId is null, so actions are
        // allowed only when no change is pending. Each callback is cached with remember and
        // rebuilt only when its listed keys change.
        PlaylistActionsMenu(
            playlist,
            playlistMutationId.value == null,
            remember(playlist, renameDraft, activePlaylistUserId) {
                {
                    playlistDialogUserId.value = activePlaylistUserId
                    playlistActionError.value = null
                    // The draft starts from the current name, so the rename field opens with the
                    // existing text.
                    renameDraft.value = playlist.name
                    renameTarget.value = playlist
                }
            },
            remember(playlist, activePlaylistUserId) {
                {
                    // Delete follows the rename steps except that it leaves the draft untouched.
                    playlistDialogUserId.value = activePlaylistUserId
                    playlistActionError.value = null
                    deleteTarget.value = playlist
                }
            },
        )
    }
}
