/*
 * Reuses getPlaybackHistoryRequest on the IO dispatcher with history/me plus the query
 * continueWatching=true, which is its only difference from the history call.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ZunoApiClient.getPlaybackProgressIo(accessToken: String): List<UserPlaybackProgressRecord> =
    withContext(Dispatchers.IO) {
        getPlaybackHistoryRequest(accessToken = accessToken, path = "history/me?continueWatching=true")
    }
