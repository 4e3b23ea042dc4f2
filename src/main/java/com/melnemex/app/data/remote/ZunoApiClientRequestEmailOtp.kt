/*
 * Posts an email address to the auth/email/request endpoint over a blocking HttpURLConnection and
 * turns the reply into a ZunoEmailOtpResponse. Each failure path (a non-2xx status, no body,
 * success false, missing data or a blank challengeId) throws ZunoApiException, and the connection
 * is disconnected in finally either way.
 */
package com.melnemex.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import org.json.JSONObject

internal suspend fun requestEmailOtpIo(email: String): ZunoEmailOtpResponse {
    val url = URL("${ZunoApiClient.BASE_URL}auth/email/request")
    val connection = (url.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10000
        readTimeout = 10000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "application/json")
    }

    try {
        val body = JSONObject()
            .put("email", email)
            .toString()
            .toByteArray(Charsets.UTF_8)
        connection.outputStream.use { it.write(body) }

        val statusCode = connection.responseCode
        // Non-2xx replies carry their body on errorStream, which may be null, and blank text
        // counts as no body, so JSON parsing is skipped in both cases.
        val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
        val json = stream?.use { input ->
            input.bufferedReader(Charsets.UTF_8).readText()
        }?.takeIf { it.isNotBlank() }?.let(::JSONObject)

        if (statusCode !in 200..299) {
            // Only a non-blank error.code is passed on; otherwise errorCode is null.
            val error = json?.optJSONObject("error")
            throw ZunoApiException(
                statusCode = statusCode,
                errorCode = error?.optString("code")?.takeIf { it.isNotBlank() }
            )
        }

        val responseJson = json ?: throw ZunoApiException(statusCode = statusCode, errorCode = null)
        if (!responseJson.optBoolean("success")) {
            throw ZunoApiException(statusCode = statusCode, errorCode = null)
        }

        val data = responseJson.optJSONObject("data")
            ?: throw ZunoApiException(statusCode = statusCode, errorCode = null)
        val challengeId = data.optString("challengeId")
        if (challengeId.isBlank()) {
            throw ZunoApiException(statusCode = statusCode, errorCode = null)
        }

        // optInt yields 0 when a timing field is absent, so callers get 0 rather than an error.
        return ZunoEmailOtpResponse(
            challengeId = challengeId,
            expiresInSeconds = data.optInt("expiresInSeconds"),
            resendAfterSeconds = data.optInt("resendAfterSeconds")
        )
    } finally {
        connection.disconnect()
    }
}
