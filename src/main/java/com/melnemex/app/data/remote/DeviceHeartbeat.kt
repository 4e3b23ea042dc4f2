package com.melnemex.app.data.remote

import org.json.JSONObject

/**
 * Tells the server this device is alive and which app build it runs. deviceName is sent only when
 * known.
 */
internal suspend fun syncDeviceHeartbeatIo(
    accessToken: String,
    appVersion: String,
    appBuild: String,
    deviceName: String?,
): Boolean {
    ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "POST",
        path = "devices/heartbeat",
        body = JSONObject()
            .put("appVersion", appVersion)
            .put("appBuild", appBuild)
            .put("platform", "ANDROID")
            .putOpt("deviceName", deviceName),
    )
    return true
}
