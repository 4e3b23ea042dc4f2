/*
 * Holds one lazily created instance per repository type for the whole process, each built with the
 * application context. Every getter uses double-checked locking. The volatile field is read
 * without a lock, and only a miss enters synchronized(this), checks again and then creates the
 * instance.
 */
package com.melnemex.app.data.repository

import android.content.Context

object ZunoRepositoryProvider {
    @Volatile
    private var libraryRepository: ZunoLibraryRepository? = null

    @Volatile
    private var userPlaylistRepository: ZunoUserPlaylistRepository? = null

    @Volatile
    private var playbackHistoryRepository: ZunoPlaybackHistoryRepository? = null

    fun library(context: Context): ZunoLibraryRepository =
        libraryRepository ?: synchronized(this) {
            libraryRepository ?: RemoteZunoLibraryRepository(
                context = context.applicationContext,
            ).also {
                libraryRepository = it
            }
        }

    fun userPlaylists(context: Context): ZunoUserPlaylistRepository =
        userPlaylistRepository ?: synchronized(this) {
            // library() is called while this thread already holds the same monitor. JVM monitors
            // are reentrant, so the nested lock does not block.
            userPlaylistRepository ?: RemoteZunoUserPlaylistRepository(
                context = context.applicationContext,
                library = library(context.applicationContext),
            ).also {
                userPlaylistRepository = it
            }
        }

    fun history(context: Context): ZunoPlaybackHistoryRepository =
        playbackHistoryRepository ?: synchronized(this) {
            playbackHistoryRepository ?: LocalZunoPlaybackHistoryRepository(
                context = context.applicationContext,
            ).also {
                playbackHistoryRepository = it
            }
        }
}
