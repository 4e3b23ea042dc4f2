/*
 * Exchanges an email challenge id and code for a signed-in user by POSTing JSON to
 * auth/email/verify over a raw HttpURLConnection, with no access token. The body carries a device
 * descriptor. The reply is read from the success or error stream and must contain user, device,
 * session and tokens objects. A missing body, a non-2xx status, a false success flag or a missing
 * required object or field throws ZunoApiException with the HTTP status. The connection is
 * disconnected in finally on every path.
 */
package com.melnemex.app.data.remote

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal suspend fun verifyEmailOtpIo(
    device: ZunoAuthDevice,
    challengeId: String,
    code: String,
): ZunoEmailOtpVerificationResponse {
    val connection = (URL("${ZunoApiClient.BASE_URL}auth/email/verify").openConnection() as HttpURLConnection)
    return try {
        val deviceJson = JSONObject()
            .put("deviceId", device.deviceId)
            .put("deviceType", "MOBILE")
            .put("platform", "ANDROID")
            .put("appVersion", device.appVersion)
            .put("appBuild", device.appBuild)
        // deviceName and country are optional and are added only when non-null.
        device.deviceName?.let { deviceJson.put("deviceName", it) }
        device.country?.let { deviceJson.put("country", it) }
        val payload = JSONObject()
            .put("challengeId", challengeId)
            .put("code", code)
            .put("device", deviceJson)
        val body = payload.toString().toByteArray(Charsets.UTF_8)

        connection.apply {
            requestMethod = "POST"
            // Connect and read each time out after 10 seconds.
            connectTimeout = 10_000
            readTimeout = 10_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            // use closes the stream once the body is written.
            outputStream.use { output -> output.write(body) }
        }

        val statusCode = connection.responseCode
        // errorStream may be null, and the safe calls then turn it into a null response.
        val response = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader(Charsets.UTF_8)
            ?.use { reader -> reader.readText() }

        // An empty or absent body throws before the status is checked. A 4xx reply with no body
        // therefore yields a null errorCode.
        val root = response?.takeIf { it.isNotBlank() }?.let(::JSONObject)
            ?: throw ZunoApiException(statusCode, null)

        if (statusCode !in 200..299) {
            // The server's error.code is passed on, with a blank code mapped to null.
            throw ZunoApiException(statusCode, errorCode = root.optJSONObject("error")?.optString("code")?.ifBlank { null })
        }
        // A 2xx body must still say success true. A missing flag reads as false.
        if (!root.optBoolean("success")) {
            throw ZunoApiException(statusCode, null)
        }

        val data = root.optJSONObject("data") ?: throw ZunoApiException(statusCode, null)
        val user = data.optJSONObject("user") ?: throw ZunoApiException(statusCode, null)
        val authenticatedDevice = data.optJSONObject("device") ?: throw ZunoApiException(statusCode, null)
        val session = data.optJSONObject("session") ?: throw ZunoApiException(statusCode, null)
        val tokens = data.optJSONObject("tokens") ?: throw ZunoApiException(statusCode, null)

        // requiredString throws on a missing or blank value. An empty displayName becomes null,
        // and a missing expiry reads as 0 from optInt.
        ZunoEmailOtpVerificationResponse(
            user = ZunoAuthenticatedUser(
                userId = user.requiredString("userId", statusCode),
                displayName = user.optString("displayName").ifEmpty { null },
                status = user.requiredString("status", statusCode),
            ),
            device = ZunoAuthenticatedDevice(
                deviceId = authenticatedDevice.requiredString("deviceId", statusCode),
            ),
            session = ZunoAuthenticatedSession(
                sessionId = session.requiredString("sessionId", statusCode),
            ),
            tokens = ZunoAuthTokens(
                accessToken = tokens.requiredString("accessToken", statusCode),
                refreshToken = tokens.requiredString("refreshToken", statusCode),
                accessExpiresInSeconds = tokens.optInt("accessExpiresInSeconds"),
                refreshExpiresInSeconds = tokens.optInt("refreshExpiresInSeconds"),
            ),
        )
    } finally {
        connection.disconnect()
    }
}
