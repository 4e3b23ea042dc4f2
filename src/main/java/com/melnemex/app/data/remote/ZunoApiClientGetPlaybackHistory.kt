package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ZunoApiClient.getPlaybackHistory(accessToken: String): List<UserPlaybackProgressRecord> =
    withContext(Dispatchers.IO) {
        // Same request helper as getPlaybackProgress, without the continueWatching filter.
        getPlaybackHistoryRequest(accessToken = accessToken, endpoint = "history/me")
    }
