/*
 * A callback that selects the captured playlist by writing it into the shared selection state.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.ZunoUserPlaylist

internal class ZunoLibrarySelectPlaylistAction(
    private val playlist: ZunoUserPlaylist,
    private val selectedPlaylist: MutableState<ZunoUserPlaylist?>,
) : () -> Unit {
    override fun invoke() {
        selectedPlaylist.value = playlist
    }
}
