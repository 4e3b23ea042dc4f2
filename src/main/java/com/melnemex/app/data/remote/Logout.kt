/*
 * Ends the session for a bearer token with a direct POST to auth/logout, without the shared
 * support request helper. It returns normally on a 2xx status and otherwise throws
 * ZunoApiException with the status and any error code read from the body.
 */
package com.melnemex.app.data.remote

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

fun logoutIo(accessToken: String) {
    // A blank token fails with IllegalArgumentException before any connection is opened.
    require(accessToken.isNotBlank()) { "accessToken must not be empty" }
    val connection = URL(ZunoApiClient.BASE_URL + "auth/logout").openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "POST"
        // A connect or read that exceeds 10 seconds surfaces as an IO exception, not
        // ZunoApiException.
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $accessToken")
        // Reading responseCode sends the request; no request body is written.
        val status = connection.responseCode
        if (status !in 200..299) {
            val body = connection.errorStream?.use { stream ->
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.orEmpty()
            // A non-blank body that is not valid JSON makes this constructor throw JSONException
            // instead of ZunoApiException.
            val payload = if (body.isNotBlank()) JSONObject(body) else null
            throw ZunoApiException(
                statusCode = status,
                errorCode = payload?.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() }
            )
        }
    } finally {
        // Runs on success and on every throw, so the connection is released either way.
        connection.disconnect()
    }
}
