package com.melnemex.app.data.remote

import com.melnemex.app.data.PlaybackHistoryItem

internal suspend fun addLibraryLikeIo(accessToken: String, item: PlaybackHistoryItem) = run {
    // Returns a fresh library fetch, not the PUT response.
    ZunoApiClient.supportRequest(accessToken, "PUT", "library/likes", item.toLibraryJson()); ZunoApiClient.getLibrary(accessToken)
}
