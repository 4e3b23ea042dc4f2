/*
 * Starts a payment checkout for a plan with its own HTTP POST, fixes the provider and sends the
 * bearer token. A non-2xx status throws ZunoApiException with the server's error code when the
 * body carries one. A 2xx reply also throws unless it holds success true and a data object. The
 * connection is disconnected in finally on every path.
 */
package com.melnemex.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun createCheckoutIo(
    planId: String, accessToken: String
): ZunoCheckoutResponse {
    val connection = URL(ZunoApiClient.BASE_URL + "payments/checkout")
        .openConnection() as HttpURLConnection

    return try {
        val body = JSONObject()
            .put("planId", planId)
            .put("provider", "MERCADO_PAGO")
            .toString()
            .toByteArray(Charsets.UTF_8)

        connection.requestMethod = "POST"
        // Connect and read each time out after 10 seconds.
        connection.connectTimeout = 10_000
        connection.readTimeout = 10_000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Authorization", "Bearer $accessToken")

        connection.outputStream.use { output ->
            output.write(body)
        }

        val statusCode = connection.responseCode
        // errorStream can be null, so the read below is null-safe, and a blank body counts as no
        // payload.
        val stream = if (statusCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        val responseText = stream?.use { input ->
            input.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
        }?.takeIf(String::isNotBlank)
        // A body that is not JSON makes the JSONObject constructor throw JSONException rather than
        // ZunoApiException.
        val payload = responseText?.let(::JSONObject)

        if (statusCode !in 200..299) {
            throw ZunoApiException(
                statusCode = statusCode,
                errorCode = payload
                    ?.optJSONObject("error")
                    ?.optString("code")
                    ?.takeIf(String::isNotBlank),
            )
        }
        if (payload == null || !payload.optBoolean("success")) {
            throw ZunoApiException(statusCode = statusCode, errorCode = null)
        }

        val data = payload.optJSONObject("data")
            ?: throw ZunoApiException(statusCode = statusCode, errorCode = null)

        // paymentId, provider and status go through requiredString with the status code, while
        // externalReference and checkoutUrl become null when blank.
        ZunoCheckoutResponse(
            paymentId = data.requiredString("paymentId", statusCode),
            provider = data.requiredString("provider", statusCode),
            status = data.requiredString("status", statusCode),
            externalReference = data.optString("externalReference").takeIf(String::isNotBlank),
            checkoutUrl = data.optString("checkoutUrl").takeIf(String::isNotBlank)
        )
    } finally {
        connection.disconnect()
    }
}
