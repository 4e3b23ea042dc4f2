/*
 * Asks the backend to reconcile one payment over a direct HttpURLConnection rather than
 * supportRequest. It then checks the success envelope and maps its data object into a
 * ZunoReconcileResponse.
 */
package com.melnemex.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun reconcilePaymentIo(paymentId: String, accessToken: String): ZunoReconcileResponse {
    val connection = URL("${ZunoApiClient.BASE_URL}payments/$paymentId/reconcile").openConnection() as HttpURLConnection
    try {
        connection.apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $accessToken")
        }
        val status = connection.responseCode
        // Non-2xx replies are read from errorStream so the error body can still supply an error
        // code; a blank body becomes null.
        val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() }
            ?.takeIf { it.isNotBlank() }
        val root = body?.let(::JSONObject)
        if (status !in 200..299) {
            throw ZunoApiException(
                statusCode = status,
                errorCode = root?.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() }
            )
        }
        // A 2xx reply still throws unless success is true and data is present. For example, a 204
        // with no body throws with a null error code.
        if (root?.optBoolean("success") != true) {
            throw ZunoApiException(statusCode = status, errorCode = null)
        }
        val data = root.optJSONObject("data") ?: throw ZunoApiException(statusCode = status, errorCode = null)
        return ZunoReconcileResponse(
            paymentId = data.requiredString("paymentId", status),
            provider = data.requiredString("provider", status),
            status = data.requiredString("status", status),
            confirmedAt = data.optString("confirmedAt").takeIf { it.isNotBlank() }
        )
    } finally {
        // Runs on every exit path, including each throw above, so the connection is always
        // released.
        connection.disconnect()
    }
}
