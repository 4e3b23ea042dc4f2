/*
 * Fetches the signed-in account with a bearer-token GET to auth/me on the IO dispatcher and builds
 * a ZunoAccountResponse from the body's data object. On a non-2xx status the body is read from the
 * error stream, so the server's error code can travel with the thrown ZunoApiException. A response
 * lacking success true or a data object also throws.
 */
package com.melnemex.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getMyAccountIo(accessToken: String): ZunoAccountResponse = withContext(Dispatchers.IO) {
    val url = URL("${ZunoApiClient.BASE_URL}auth/me")
    val conn = url.openConnection() as HttpURLConnection
    try {
        conn.apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $accessToken")
        }
        val statusCode = conn.responseCode
        // A missing stream or a blank body yields null rather than an empty string, and the later
        // checks treat null as a failure.
        val responseText = ((if (statusCode in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: "")
            .takeIf { it.isNotBlank() }

        // A body that is not JSON throws JSONException here, before the status check runs.
        val err = responseText?.let { JSONObject(it) }

        if (statusCode !in 200..299) {
            throw ZunoApiException(
                statusCode,
                err?.optJSONObject("error")?.optString("code")?.takeIf(String::isNotBlank)
            )
        }

        if (err == null || !err.optBoolean("success")) {
            throw ZunoApiException(statusCode, null)
        }

        val data = err.optJSONObject("data")
            ?: throw ZunoApiException(statusCode, null)

        ZunoAccountResponse(
            userId = data.requiredString("userId", statusCode),
            email = data.optString("email").takeIf(String::isNotBlank),
            displayName = normalizeOptionalProfileValue(data.optString("displayName")),
            status = data.requiredString("status", statusCode),
            createdAt = data.requiredString("createdAt", statusCode)
        )
    } finally {
        conn.disconnect()
    }
}
