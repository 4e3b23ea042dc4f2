package com.melnemex.app.data.remote

import java.net.URLEncoder

/**
 * Removes this device's push token; without a token every token of the device goes.
 */
internal suspend fun unregisterPushTokenIo(deviceId: String, accessToken: String, token: String?): Boolean {
    val query = "deviceId=" + URLEncoder.encode(deviceId, "UTF-8") +
        (token?.let { "&pushToken=" + URLEncoder.encode(it, "UTF-8") } ?: "")
    return ZunoApiClient.supportRequest(accessToken, "DELETE", "devices/push-token?$query", null)
        .optBoolean("removed", true)
}
