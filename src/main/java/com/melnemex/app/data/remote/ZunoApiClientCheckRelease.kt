package com.melnemex.app.data.remote

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun checkReleaseIo(versionCode: Long, abi: ZunoReleaseAbi, deviceId: String?): ZunoReleaseCheck {
    val connection = URL(ZunoApiClient.releaseCheckUrl(versionCode, abi)).openConnection() as HttpURLConnection
    try { connection.requestMethod = "GET"; connection.connectTimeout = 8_000; connection.readTimeout = 8_000
        connection.setRequestProperty("Accept", "application/json"); ZunoApiClient.applyReleaseCheckHeaders(connection, deviceId)
        // Non-2xx bodies are read from errorStream. A null stream yields an empty body.
        val code = connection.responseCode; val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        // A body that is not JSON or has no data object throws ZunoApiException with the status
        // code. A non-2xx response that carries data is parsed normally.
        val body = stream?.use { it.bufferedReader().readText() }.orEmpty(); val data = runCatching { JSONObject(body) }.getOrNull()?.optJSONObject("data") ?: throw ZunoApiException(code, null)
        // Only HTTPS download links are accepted
        return ZunoReleaseCheck(data.optBoolean("updateAvailable"), data.optBoolean("updateRequired"), data.optString("latestVersionName"), data.optLong("latestVersionCode"), data.optLong("minimumSupportedVersionCode"), data.optString("releaseNotes").takeIf { it.isNotBlank() }, data.optString("downloadUrl").takeIf { it.startsWith("https://") }, data.optString("sha256").takeIf { it.isNotBlank() }, data.optLong("sizeBytes"))
    } finally { connection.disconnect() }
}
