/*
 * Declares suspending calls that rename or delete a playlist, each given an access token.
 */
package com.melnemex.app.data.remote

interface ZunoPlaylistMutationTransport {
    suspend fun renamePlaylist(accessToken: String, playlistId: String, name: String)

    suspend fun deletePlaylist(accessToken: String, playlistId: String)
}
