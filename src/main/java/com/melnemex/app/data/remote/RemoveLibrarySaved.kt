/*
 * Removes a video from saved items with DELETE library/saved/{videoId} on the IO dispatcher,
 * returning true once supportRequest returns without throwing.
 */
package com.melnemex.app.data.remote

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeLibrarySavedIo(accessToken: String, videoId: String): Boolean = withContext(Dispatchers.IO) {
    ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "DELETE",
        path = "library/saved/${URLEncoder.encode(videoId, "UTF-8")}",
        body = null,
    )
    true
}
