/*
 * Fetches one page of the caller's notifications, passing page and pageSize as query parameters,
 * and maps each object in items into a notification. The returned page takes page and pageSize
 * from the response when present and otherwise echoes the requested values. total falls back to 0.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.remote.ZunoApiClient.orEmpty
import org.json.JSONObject

fun notificationsIo(accessToken: String, page: Int, pageSize: Int): ZunoNotificationPage {
    val root = ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "GET",
        path = "notifications?page=$page&pageSize=$pageSize",
        body = null
    )
    // The safe cast with mapNotNull drops non-object entries instead of throwing.
    val items = root.optJSONArray("items").orEmpty().mapNotNull { item ->
        val json = item as? JSONObject ?: return@mapNotNull null
        // A JSON null readAt comes back from optString as the text "null", so that value is
        // filtered too and an unread item keeps readAt null.
        ZunoNotification(
            id = json.optString("notificationId", json.optString("id")),
            type = json.optString("type"),
            channel = json.optString("channel"),
            title = json.optString("title"),
            body = json.optString("body"),
            readAt = json.optString("readAt").takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) },
            createdAt = json.optString("createdAt").takeIf { it.isNotBlank() },
            actionKey = json.optString("actionKey").takeIf { it.isNotBlank() },
            soundKey = json.optString("soundKey").takeIf { it.isNotBlank() }
        )
    }
    return ZunoNotificationPage(
        items = items,
        page = root.optInt("page", page),
        pageSize = root.optInt("pageSize", pageSize),
        total = root.optInt("total")
    )
}
