/*
 * Deletes one playlist through the repository and applies the reply to shared Compose state, but
 * only if the operation token captured at launch is still current. After the repository replies,
 * operationIsCurrent decides whether the result still applies. Success hands off to
 * reconcileAfterConfirmedMutation, and failure stores an error string. A try/finally releases the
 * in-flight mutation markers on every exit path.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.ZunoUserPlaylist
import com.melnemex.app.data.repository.ZunoPlaylistMutationResult
import com.melnemex.app.data.repository.ZunoUserPlaylistRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun deletePlaylistOperation(
    operationUserId: String?,
    userPlaylistRepository: ZunoUserPlaylistRepository,
    target: ZunoUserPlaylist,
    operationToken: Long,
    context: Context,
    playlistOperationToken: MutableState<Long>,
    renameTarget: MutableState<ZunoUserPlaylist?>,
    deleteTarget: MutableState<ZunoUserPlaylist?>,
    playlistActionError: MutableState<String?>,
    playlistDialogUserId: MutableState<String?>,
    playlistMutationId: MutableState<String?>,
    playlistMutationUserId: MutableState<String?>,
    coroutineScope: CoroutineScope,
    userPlaylists: MutableState<List<ZunoUserPlaylist>>,
    selectedPlaylist: MutableState<ZunoUserPlaylist?>
) {
    try {
        // A null operationUserId selects the repository call that takes no user argument;
        // otherwise the delete is scoped to that user id.
        val result = if (operationUserId == null) {
            userPlaylistRepository.deletePlaylistResult(target.id)
        } else {
            userPlaylistRepository.deletePlaylistResultForUser(
                operationUserId,
                target.id
            )
        }
        // A stale result is dropped; dialogs are only closed if no newer operation has started.
        if (!operationIsCurrent(context, playlistOperationToken, operationToken, operationUserId)) {
            // This checks the live token value: if a newer launch moved playlistOperationToken to
            // 4 while this run holds 3, the dialogs belong to the newer operation and stay
            // untouched.
            if (playlistOperationToken.value == operationToken) {
                clearPlaylistDialogs(
                    renameTarget = renameTarget,
                    deleteTarget = deleteTarget,
                    playlistActionError = playlistActionError,
                    playlistDialogUserId = playlistDialogUserId,
                    playlistMutationId = playlistMutationId,
                    playlistMutationUserId = playlistMutationUserId
                )
            }
            return
        }
        when (result) {
            ZunoPlaylistMutationResult.Success -> {
                // The delete target and dialog user are cleared before
                // reconcileAfterConfirmedMutation is called, which receives the same state
                // holders.
                deleteTarget.value = null
                playlistDialogUserId.value = null
                reconcileAfterConfirmedMutation(
                    context = context,
                    coroutineScope = coroutineScope,
                    renameTarget = renameTarget,
                    deleteTarget = deleteTarget,
                    playlistActionError = playlistActionError,
                    playlistDialogUserId = playlistDialogUserId,
                    playlistMutationId = playlistMutationId,
                    playlistMutationUserId = playlistMutationUserId,
                    userPlaylistRepository = userPlaylistRepository,
                    userPlaylists = userPlaylists,
                    selectedPlaylist = selectedPlaylist,
                    operationUserId = operationUserId
                )
            }

            is ZunoPlaylistMutationResult.Failure -> {
                // deleteTarget is not cleared on failure, so the target stays set alongside the
                // error text.
                playlistActionError.value = playlistDeleteErrorMessage(result.error)
            }
        }
    } finally {
        // Only the latest operation clears the in-flight mutation markers.
        if (playlistOperationToken.value == operationToken) {
            // This also runs after the stale-result return and when the repository call throws, so
            // the current token's markers are released even without a result.
            playlistMutationId.value = null
            playlistMutationUserId.value = null
        }
    }
}
