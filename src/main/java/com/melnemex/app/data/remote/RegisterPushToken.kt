/*
 * Registers a device's push token by POSTing deviceId, pushToken, platform and appVersion to
 * devices/push-token via supportRequest on the IO dispatcher.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun registerPushTokenIo(
    accessToken: String,
    deviceId: String,
    token: String,
    platform: String,
    appVersion: String,
): Boolean = withContext(Dispatchers.IO) {
    ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "POST",
        path = "devices/push-token",
        body = JSONObject()
            .put("deviceId", deviceId)
            .put("pushToken", token)
            .put("platform", platform)
            .put("appVersion", appVersion),
    )
    // Reached only if supportRequest returns without throwing, and its response is ignored.
    true
}
