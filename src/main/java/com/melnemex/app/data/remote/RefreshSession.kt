/*
 * Exchanges a refresh token for a new token pair by POSTing {"refreshToken": ...} as JSON to
 * auth/refresh under ZunoApiClient.BASE_URL, blocking on the IO dispatcher. A non-2xx status, a
 * body without success true, or a missing data.tokens object each throws ZunoApiException carrying
 * the HTTP status. The connection is disconnected in every case.
 */
package com.melnemex.app.data.remote

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun refreshSessionIo(refreshToken: String): ZunoRefreshResponse = withContext(Dispatchers.IO) {
    val endpoint = URL("${ZunoApiClient.BASE_URL}auth/refresh")
    val connection = (endpoint.openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        connectTimeout = 10_000
        readTimeout = 10_000
        doOutput = true
        setRequestProperty("Content-Type", "application/json")
        setRequestProperty("Accept", "application/json")
    }
    try {
        JSONObject().put("refreshToken", refreshToken).also { body ->
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            // Writing the body before reading responseCode is required, because reading the code
            // sends the request.
            connection.outputStream.use { output -> output.write(bytes) }
        }
        val status = connection.responseCode
        // errorStream can be null for an error with no body, which leaves stream null.
        val stream: InputStream? = if (status in 200..299) connection.inputStream else connection.errorStream
        // A blank body becomes null so JSONObject is never built from empty text.
        val response = stream?.use { input -> input.bufferedReader(Charsets.UTF_8).readText().ifBlank { null } }
        val json = response?.let(::JSONObject)

        if (status !in 200..299) {
            // optString yields "" when code is absent, so takeIf turns that into a null code.
            val code = json?.optJSONObject("error")?.optString("code")?.takeIf(String::isNotBlank)
            throw ZunoApiException(status, code)
        }

        if (json == null || !json.optBoolean("success")) {
            throw ZunoApiException(status, null)
        }

        val tokensJson = json.optJSONObject("data")?.optJSONObject("tokens")
            ?: throw ZunoApiException(status, null)

        ZunoRefreshResponse(
            tokens = ZunoAuthTokens(
                accessToken = tokensJson.requiredString("accessToken", status),
                refreshToken = tokensJson.requiredString("refreshToken", status),
                accessExpiresInSeconds = tokensJson.optInt("accessExpiresInSeconds"),
                refreshExpiresInSeconds = tokensJson.optInt("refreshExpiresInSeconds"),
            ),
        )
    } finally {
        connection.disconnect()
    }
}
