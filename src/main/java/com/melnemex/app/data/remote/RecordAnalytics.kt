/*
 * Posts one analytics event tagged as mobile Android, with fixed app version fields and the
 * caller's metadata.
 */
package com.melnemex.app.data.remote

import org.json.JSONObject

internal suspend fun recordAnalyticsIo(
    eventName: String,
    metadata: Map<String, String>,
    accessToken: String,
    idempotencyKey: String?
): Boolean {
    val body = JSONObject()
        .put("eventName", eventName)
        .put("surface", "MOBILE")
        .put("platform", "ANDROID")
        .put("appVersion", "1.6")
        .put("appBuild", "7")
        .put("metadata", JSONObject(metadata))
    // The key is added only when non-null, and true is returned whenever supportRequest returns.
    if (idempotencyKey != null) body.put("idempotencyKey", idempotencyKey)
    ZunoApiClient.supportRequest(accessToken, "POST", "analytics/events", body)
    return true
}
