/*
 * Implements ZunoLibraryRepository by forwarding each liked and saved call to the ZunoLibraryStore
 * object along with the application context, so this class holds no state of its own.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoLibraryStore

class LocalZunoLibraryRepository(context: Context) : ZunoLibraryRepository {
    /**
     * The application context is kept instead of the passed one so the repository does not hold on
     * to an Activity.
     */
    private val appContext = context.applicationContext

    override fun getLiked(): List<PlaybackHistoryItem> = ZunoLibraryStore.getLiked(appContext)

    override fun isLiked(videoId: String): Boolean = ZunoLibraryStore.isLiked(appContext, videoId)

    override fun toggleLike(item: PlaybackHistoryItem): Boolean =
        ZunoLibraryStore.toggleLike(appContext, item)

    override fun getSaved(): List<PlaybackHistoryItem> = ZunoLibraryStore.getSaved(appContext)

    override fun isSaved(videoId: String): Boolean = ZunoLibraryStore.isSaved(appContext, videoId)

    override fun toggleSaved(item: PlaybackHistoryItem): Boolean =
        ZunoLibraryStore.toggleSaved(appContext, item)
}
