/*
 * Starts a rename for a playlist: it sets the playlist as the rename target, clears any earlier
 * error, and records the dialog's user id.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.ZunoUserPlaylist

private class ZunoLibraryRenameAction(
    private val playlist: ZunoUserPlaylist,
    private val activePlaylistUserId: String,
    private val renameTarget: MutableState<ZunoUserPlaylist?>,
    private val renameDraft: MutableState<String>,
    private val playlistActionError: MutableState<String?>,
    private val playlistDialogUserId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = playlist
        // Seeding the draft with the current name means editing begins from the existing text, not
        // from an empty field.
        renameDraft.value = playlist.name
        playlistActionError.value = null
        playlistDialogUserId.value = activePlaylistUserId
    }
}
