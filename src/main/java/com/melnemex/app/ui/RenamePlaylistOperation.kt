/*
 * Renames one playlist to a caller-normalized name and applies the reply to shared Compose state
 * only while the launch-time operation token is still current. The flow matches
 * deletePlaylistOperation: a repository call, then a staleness check through operationIsCurrent.
 * Success leads to reconciliation and failure to an error string. A finally block releases the
 * mutation markers whichever way the function exits.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.ZunoUserPlaylist
import com.melnemex.app.data.repository.ZunoPlaylistMutationResult
import com.melnemex.app.data.repository.ZunoUserPlaylistRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun renamePlaylistOperation(
    operationUserId: String?,
    userPlaylistRepository: ZunoUserPlaylistRepository,
    target: ZunoUserPlaylist,
    normalizedName: String,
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
        // A null operationUserId picks the unscoped rename. normalizedName is passed through
        // unchanged, so any trimming or validation must already have happened in the caller.
        val result = if (operationUserId == null) {
            userPlaylistRepository.renamePlaylistResult(
                target.id,
                normalizedName
            )
        } else {
            userPlaylistRepository.renamePlaylistResultForUser(
                operationUserId,
                target.id,
                normalizedName
            )
        }
        // A stale result is dropped; dialogs are only closed if no newer operation has started.
        if (!operationIsCurrent(context, playlistOperationToken, operationToken, operationUserId)) {
            // For example, if this run started with token 7 and operationIsCurrent reports false
            // while the token is still 7, this run's dialogs are closed. If the token has moved to
            // 8, they are left for the newer run.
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
                // Only the rename target and dialog user are cleared here, before
                // reconcileAfterConfirmedMutation receives the repository and both list states.
                renameTarget.value = null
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
                // renameTarget is kept on failure, so the rename target remains set together with
                // the error message.
                playlistActionError.value = playlistMutationErrorMessage(
                    result.error,
                    "renombrar"
                )
            }
        }
    } finally {
        // Only the latest operation clears the in-flight mutation markers.
        if (playlistOperationToken.value == operationToken) {
            // This also runs after the stale return and when the repository call throws, so a
            // finished or failed current operation never leaves its markers behind.
            playlistMutationId.value = null
            playlistMutationUserId.value = null
        }
    }
}
