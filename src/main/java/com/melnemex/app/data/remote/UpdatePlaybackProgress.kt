/*
 * Sends one content item's playback position as a POST to history/progress and returns true once
 * the request call returns.
 */
package com.melnemex.app.data.remote

import org.json.JSONObject

internal suspend fun updatePlaybackProgressIo(
    accessToken: String,
    progress: UserPlaybackProgress,
): Boolean {
    ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "POST",
        path = "history/progress",
        body = JSONObject()
            .put("contentId", progress.contentId)
            .putOpt("title", progress.title?.takeIf(String::isNotBlank))
            .putOpt("thumbnailUrl", progress.thumbnailUrl?.takeIf(String::isNotBlank))
            .put("lastPositionMs", progress.lastPositionMs)
            .put("durationMs", progress.durationMs)
            .put("completed", progress.completed)
            .put("eventAt", progress.eventAt)
            .put("surface", progress.surface)
            .putOpt("lastDeviceId", progress.lastDeviceId)
            .putOpt("lastAppVersion", progress.lastAppVersion),
    )
    // The response is discarded; an exception from supportRequest propagates, so false is never
    // returned.
    return true
}
