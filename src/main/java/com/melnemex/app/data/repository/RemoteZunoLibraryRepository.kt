/*
 * Mirrors a signed-in user's liked items, saved items and playlists between a remote library
 * transport and per-user local stores. refresh either fetches the server library or, on a user's
 * first sync with local data, uploads that data through bootstrapLibrary, then writes the returned
 * snapshot locally. Toggle methods read the local state, call the matching add or remove on the
 * transport, and cache the snapshot they get back. The synchronous toggles return the expected new
 * state at once and run the async variant on a background scope. Every cache write is skipped if
 * the signed-in user changed while the network call ran.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoLibraryStore
import com.melnemex.app.data.ZunoUserPlaylistStore
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.account.ZunoStoredSession
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoLibrarySnapshot
import com.melnemex.app.data.remote.ZunoLibraryTransport
import com.melnemex.app.data.remote.legacyIdForBootstrap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RemoteZunoLibraryRepository(
    context: Context,
    private val transport: ZunoLibraryTransport = ZunoApiClient,
    private val sessionProvider: (() -> ZunoStoredSession?)? = null
) : ZunoLibraryRepository {
    private val appContext = context.applicationContext
    private val syncPrefs = appContext.getSharedPreferences("zuno_library_sync", Context.MODE_PRIVATE)
    /**
     * Serializes refresh calls so two bootstrap uploads for the same user cannot overlap; the
     * toggle methods do not take this lock.
     */
    private val refreshMutex = Mutex()
    /**
     * The SupervisorJob keeps one failing fire-and-forget toggle from cancelling the others
     * launched on this scope.
     */
    private val networkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun session(): ZunoStoredSession? {
        // An injected provider wins, but a null result from it still falls back to the stored
        // session.
        sessionProvider?.invoke()?.let { return it }
        return ZunoSessionStore.loadSession(appContext)
    }

    /**
     * Checked after network calls so a snapshot fetched for one account is never cached after
     * another account has signed in.
     */
    private fun current(userId: String): Boolean = session()?.userId == userId

    /**
     * Replaces, rather than merges, all three local collections with the server's copy.
     */
    private fun cache(snapshot: ZunoLibrarySnapshot, userId: String) {
        ZunoLibraryStore.replaceLiked(appContext, userId, snapshot.likes)
        ZunoLibraryStore.replaceSaved(appContext, userId, snapshot.saved)
        ZunoUserPlaylistStore.replacePlaylists(appContext, userId, snapshot.playlists)
    }

    override suspend fun refresh() = refreshMutex.withLock {
        val session = session() ?: return@withLock
        // Set once the local library has been uploaded for this user
        val bootstrapKey = "${session.userId}$BOOTSTRAP_SUFFIX"
        val localLiked = ZunoLibraryStore.getLiked(appContext, session.userId)
        val localSaved = ZunoLibraryStore.getSaved(appContext, session.userId)
        val localPlaylists = ZunoUserPlaylistStore.getPlaylists(appContext, session.userId)
        // Only playlists that have a legacy id are sent in the bootstrap upload.
        val playlists = localPlaylists.filter { it.legacyIdForBootstrap() != null }
        val hasLocal = localLiked.isNotEmpty() || localSaved.isNotEmpty() || playlists.isNotEmpty()
        // Once the flag is set, refresh always fetches; otherwise local data is uploaded if any
        // exists. For example, a user with no flag and two local likes triggers bootstrapLibrary
        // with those two likes.
        val snapshot = when {
            syncPrefs.getBoolean(bootstrapKey, false) -> transport.getLibrary(session.accessToken)
            hasLocal -> transport.bootstrapLibrary(session.accessToken, localLiked, localSaved, playlists)
            else -> transport.getLibrary(session.accessToken)
        }
        // If the session changed, or the transport threw, neither the cache nor the flag is
        // written, so the next refresh for that user tries the bootstrap again.
        if (current(session.userId)) {
            cache(snapshot, session.userId)
            syncPrefs.edit().putBoolean(bootstrapKey, true).apply()
        }
    }

    override fun getLiked(): List<PlaybackHistoryItem> = session()?.let { ZunoLibraryStore.getLiked(appContext, it.userId) } ?: emptyList()
    /**
     * Only the queried id is trimmed; stored ids are compared as stored.
     */
    override fun isLiked(videoId: String): Boolean = getLiked().any { it.videoId == videoId.trim() }
    override fun toggleLike(item: PlaybackHistoryItem): Boolean {
        // The result is predicted from local state before the request runs; if the request fails,
        // the store keeps its old value and the prediction is not reverted.
        val active = !isLiked(item.videoId)
        networkScope.launch { toggleLikeAsync(item) }
        return active
    }

    override suspend fun toggleLikeAsync(item: PlaybackHistoryItem): Boolean {
        val session = session() ?: return false
        val active = ZunoLibraryStore.getLiked(appContext, session.userId).any { it.videoId == item.videoId.trim() }
        return try {
            // A removal fetches the whole library afterwards, whereas the add call's own result is
            // used as the snapshot.
            val snapshot = if (active) {
                transport.removeLibraryLike(session.accessToken, item.videoId)
                transport.getLibrary(session.accessToken)
            } else {
                transport.addLibraryLike(session.accessToken, item)
            }
            if (current(session.userId)) cache(snapshot, session.userId)
            // On success this is the new liked state; any failure other than cancellation yields
            // the unchanged old state, and cancellation is rethrown so the coroutine still stops.
            !active
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            active
        }
    }

    override fun getSaved(): List<PlaybackHistoryItem> = session()?.let { ZunoLibraryStore.getSaved(appContext, it.userId) } ?: emptyList()
    override fun isSaved(videoId: String): Boolean = getSaved().any { it.videoId == videoId.trim() }
    override fun toggleSaved(item: PlaybackHistoryItem): Boolean {
        val active = !isSaved(item.videoId)
        networkScope.launch { toggleSavedAsync(item) }
        return active
    }

    override suspend fun toggleSavedAsync(item: PlaybackHistoryItem): Boolean {
        // Without a session this returns false, the same value as "not saved".
        val session = session() ?: return false
        val active = ZunoLibraryStore.getSaved(appContext, session.userId).any { it.videoId == item.videoId.trim() }
        return try {
            val snapshot = if (active) {
                transport.removeLibrarySaved(session.accessToken, item.videoId)
                transport.getLibrary(session.accessToken)
            } else {
                transport.addLibrarySaved(session.accessToken, item)
            }
            if (current(session.userId)) cache(snapshot, session.userId)
            !active
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            active
        }
    }

    private companion object {
        /**
         * Appended to the user id to form the bootstrap flag key; changing it makes every user's
         * existing flag unreadable, so each user's next refresh bootstraps again.
         */
        const val BOOTSTRAP_SUFFIX = ":v1"
    }
}
