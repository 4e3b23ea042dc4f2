/*
 * Invoked as a no-argument callback, this marks a playlist as the delete target and records which
 * user id the playlist dialog acts for.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.ZunoUserPlaylist

private class ZunoLibraryDeleteAction(
    private val playlist: ZunoUserPlaylist,
    private val activePlaylistUserId: String,
    private val deleteTarget: MutableState<ZunoUserPlaylist?>,
    private val playlistActionError: MutableState<String?>,
    private val playlistDialogUserId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = playlist
        // Clears any earlier action error so it does not carry over into this request.
        playlistActionError.value = null
        playlistDialogUserId.value = activePlaylistUserId
    }
}
