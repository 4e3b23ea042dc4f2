/*
 * Stores a saved item with a PUT, then refetches the whole library so the caller gets the updated
 * snapshot.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.PlaybackHistoryItem

internal suspend fun addLibrarySavedIo(accessToken: String, item: PlaybackHistoryItem): ZunoLibrarySnapshot {
    ZunoApiClient.supportRequest(accessToken, "PUT", "library/saved", item.toLibraryJson())
    return ZunoApiClient.getLibrary(accessToken)
}
