/*
 * Keeps a user's playlists in step with a remote service. Reads come from a local per-user store,
 * keyed by the user id of the current session, and writes go over the network. The non-suspending
 * write methods launch their suspending counterparts on a background scope and return at once.
 * Create and item changes call the API and then refresh the library. Rename and delete go through
 * runMutation, which runs them one at a time under a mutex, retries once after a 401 and mirrors
 * the change into the local store, rechecking that the signed-in account has not changed.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist
import com.melnemex.app.data.ZunoUserPlaylistStore
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.account.ZunoStoredSession
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoPlaylistMutationTransport
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RemoteZunoUserPlaylistRepository(
    context: Context,
    private val library: ZunoLibraryRepository = RemoteZunoLibraryRepository(context),
    private val transport: ZunoPlaylistMutationTransport = ZunoApiClient,
    private val sessionProvider: (() -> ZunoStoredSession?)? = null,
    private val sessionRefresher: (suspend (String?) -> ZunoStoredSession?)? = null,
) : ZunoUserPlaylistRepository {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed launch from cancelling the other background writes, and the
     * IO dispatcher keeps network calls off the caller's thread.
     */
    private val networkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Only runMutation takes this lock, so create, add-item and remove-item calls are not
     * serialized with renames or deletes.
     */
    private val mutationMutex = Mutex()
    private val authRepository = ZunoAuthRepository(appContext)

    /**
     * The injected provider wins, and the stored session is used when there is no provider or the
     * provider returns null.
     */
    private fun session(): ZunoStoredSession? = sessionProvider?.invoke()
        ?: ZunoSessionStore.loadSession(appContext)

    override suspend fun refresh() {
        library.refresh()
    }

    override fun getPlaylists(): List<ZunoUserPlaylist> {
        // With no session the list is empty, so getPlaylist then returns null and isItemInPlaylist
        // returns false.
        val userId = session()?.userId ?: return emptyList()
        return ZunoUserPlaylistStore.getPlaylists(appContext, userId)
    }

    override fun createPlaylist(name: String): ZunoUserPlaylist? {
        networkScope.launch { createPlaylistAsync(name) }
        // Always returns null, because the work runs later on networkScope and its result is not
        // reported back.
        return null
    }

    override fun renamePlaylist(playlistId: String, newName: String): Boolean {
        networkScope.launch { renamePlaylistAsync(playlistId, newName) }
        // True only means the request was launched; runMutation turns errors into a Failure value,
        // so nothing surfaces from here.
        return true
    }

    override fun deletePlaylist(playlistId: String): Boolean {
        networkScope.launch { deletePlaylistAsync(playlistId) }
        return true
    }

    override fun getPlaylist(playlistId: String): ZunoUserPlaylist? =
        getPlaylists().firstOrNull { it.id == playlistId }

    override fun isItemInPlaylist(playlistId: String, videoId: String): Boolean =
        getPlaylist(playlistId)?.items?.any { it.videoId == videoId } ?: false

    override suspend fun createPlaylistAsync(name: String): ZunoUserPlaylist? {
        val session = session() ?: return null
        // Any exception from the API call or from the library refresh yields null. The result is
        // null even when the server created the playlist but the refresh then failed.
        return runCatching {
            // A new random UUID is generated on every call, so two calls never send the same
            // value.
            val playlist = ZunoApiClient.createPlaylist(session.accessToken, name, UUID.randomUUID().toString())
            library.refresh()
            playlist
        }.getOrNull()
    }

    override suspend fun renamePlaylistAsync(playlistId: String, newName: String): Boolean =
        renamePlaylistResult(playlistId, newName) is ZunoPlaylistMutationResult.Success

    override suspend fun renamePlaylistResult(playlistId: String, newName: String): ZunoPlaylistMutationResult =
        runMutation(expectedUserId = null) { session ->
            transport.renamePlaylist(session.accessToken, playlistId, newName)
            // The local store changes only after the transport call returns without throwing.
            // session.userId is the captured id, which any refreshed session has been checked to
            // match.
            ZunoUserPlaylistStore.renamePlaylist(appContext, session.userId, playlistId, newName)
        }

    /**
     * expectedUserId makes the call fail without a request if another account is now signed in.
     */
    override suspend fun renamePlaylistResultForUser(
        userId: String,
        playlistId: String,
        newName: String,
    ): ZunoPlaylistMutationResult =
        runMutation(expectedUserId = userId) { session ->
            transport.renamePlaylist(session.accessToken, playlistId, newName)
            ZunoUserPlaylistStore.renamePlaylist(appContext, session.userId, playlistId, newName)
        }

    override suspend fun deletePlaylistAsync(playlistId: String): Boolean =
        deletePlaylistResult(playlistId) is ZunoPlaylistMutationResult.Success

    override suspend fun deletePlaylistResult(playlistId: String): ZunoPlaylistMutationResult =
        runMutation(expectedUserId = null) { session ->
            transport.deletePlaylist(session.accessToken, playlistId)
            ZunoUserPlaylistStore.deletePlaylist(appContext, session.userId, playlistId)
        }

    override suspend fun deletePlaylistResultForUser(
        userId: String,
        playlistId: String,
    ): ZunoPlaylistMutationResult =
        runMutation(expectedUserId = userId) { session ->
            transport.deletePlaylist(session.accessToken, playlistId)
            ZunoUserPlaylistStore.deletePlaylist(appContext, session.userId, playlistId)
        }

    override fun addItemToPlaylist(playlistId: String, item: PlaybackHistoryItem): Boolean {
        networkScope.launch { addItemToPlaylistAsync(playlistId, item) }
        return true
    }

    override fun removeItemFromPlaylist(playlistId: String, videoId: String): Boolean {
        networkScope.launch { removeItemFromPlaylistAsync(playlistId, videoId) }
        return true
    }

    override suspend fun addItemToPlaylistAsync(playlistId: String, item: PlaybackHistoryItem): Boolean {
        val session = session() ?: return false
        // Returns false if either the add or the refresh throws, so false can also mean the item
        // was added but the library did not reload.
        return runCatching {
            ZunoApiClient.addPlaylistItem(session.accessToken, playlistId, item)
            library.refresh()
            true
        }.getOrDefault(false)
    }

    override suspend fun removeItemFromPlaylistAsync(playlistId: String, videoId: String): Boolean {
        val session = session() ?: return false
        return runCatching {
            ZunoApiClient.removePlaylistItem(session.accessToken, playlistId, videoId)
            library.refresh()
            true
        }.getOrDefault(false)
    }

    /**
     * Wraps a remote-then-local mutation and returns Success or Failure, and it never throws
     * except for cancellation.
     */
    private suspend fun runMutation(
        expectedUserId: String?,
        action: suspend (ZunoStoredSession) -> Unit,
    ): ZunoPlaylistMutationResult {
        // With no session the result is a Failure with no cause attached.
        val captured = session() ?: return ZunoPlaylistMutationResult.Failure()
        // Example: a dialog opened for user A while user B is now signed in gets a Failure before
        // any network call.
        if (expectedUserId != null && captured.userId != expectedUserId) {
            return ZunoPlaylistMutationResult.Failure(
                IllegalStateException("Playlist dialog belongs to a previous account."),
            )
        }
        // The lock is held across the network call and the token refresh, so concurrent renames
        // and deletes run strictly in order.
        return mutationMutex.withLock {
            try {
                checkCurrent(captured.userId)
                try {
                    action(captured)
                } catch (error: ZunoApiException) {
                    // On 401, retry once with a refreshed session for the same account.
                    if (error.statusCode != 401) throw error
                    // This recheck avoids refreshing the token when the account was switched
                    // during the first attempt.
                    checkCurrent(captured.userId)
                    // The refresher receives the captured user id. If the refresher is absent or
                    // returns null, the auth repository refreshes instead.
                    val refreshed = sessionRefresher?.invoke(captured.userId)
                        ?: authRepository.refreshSession()
                    check(refreshed.userId == captured.userId) {
                        "Refreshed playlist session belongs to another account."
                    }
                    checkCurrent(captured.userId)
                    // Only one retry is made, so a second 401 propagates to the outer catch and
                    // becomes a Failure.
                    action(refreshed)
                }
                // If the account changed while the action ran, the result is Failure even though
                // the server has already applied the change.
                checkCurrent(captured.userId)
                ZunoPlaylistMutationResult.Success
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                ZunoPlaylistMutationResult.Failure(error)
            }
        }
    }

    private fun checkCurrent(userId: String?) {
        // Throws IllegalStateException, which runMutation turns into a Failure. A null id matches
        // when no one is signed in.
        check(session()?.userId == userId) { "Playlist operation belongs to a previous account." }
    }
}
