/*
 * Outcome of a playlist change: Success, or Failure with an optional cause.
 */
package com.melnemex.app.data.repository

sealed class ZunoPlaylistMutationResult {
    data object Success : ZunoPlaylistMutationResult()

    data class Failure(
        val error: Throwable? = null,
    ) : ZunoPlaylistMutationResult()
}
