/*
 * Marks one notification as read with a PATCH and maps the returned JSON object into a
 * notification.
 */
package com.melnemex.app.data.remote

fun markNotificationReadIo(accessToken: String, id: String): ZunoNotification {
    val root = ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "PATCH",
        path = "notifications/$id/read",
        body = null
    )
    // id prefers notificationId and falls back to id, then to an empty string. readAt, createdAt,
    // actionKey and soundKey become null when missing or blank.
    return ZunoNotification(
        id = root.optString("notificationId", root.optString("id")),
        type = root.optString("type"),
        channel = root.optString("channel"),
        title = root.optString("title"),
        body = root.optString("body"),
        readAt = root.optString("readAt").takeIf { it.isNotBlank() },
        createdAt = root.optString("createdAt").takeIf { it.isNotBlank() },
        actionKey = root.optString("actionKey").takeIf { it.isNotBlank() },
        soundKey = root.optString("soundKey").takeIf { it.isNotBlank() }
    )
}
