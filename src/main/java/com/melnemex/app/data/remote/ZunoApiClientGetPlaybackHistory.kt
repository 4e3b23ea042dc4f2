/*
 * Fetches the user's playback history by delegating to getPlaybackHistoryRequest with the path
 * history/me, on the IO dispatcher.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ZunoApiClient.getPlaybackHistoryIo(accessToken: String): List<UserPlaybackProgressRecord> =
    withContext(Dispatchers.IO) {
        getPlaybackHistoryRequest(accessToken = accessToken, path = "history/me")
    }
