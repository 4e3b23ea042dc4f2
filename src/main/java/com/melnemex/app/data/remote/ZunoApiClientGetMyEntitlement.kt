/*
 * Fetches the caller's entitlement with an authenticated GET to entitlements/me on the IO
 * dispatcher and maps the JSON envelope to a ZunoEntitlementResponse. The checks run in order: a
 * non-2xx status, then a success flag that isn't true, then a missing data object, and each one
 * throws ZunoApiException. Blank strings become null, and a missing subscriptionSummary becomes an
 * empty summary with hasPaidPlan false.
 */
package com.melnemex.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ZunoApiClient.getMyEntitlementIo(accessToken: String): ZunoEntitlementResponse = withContext(Dispatchers.IO) {
    val connection = URL("${BASE_URL}entitlements/me").openConnection() as HttpURLConnection
    try {
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $accessToken")
        }
        val statusCode = connection.responseCode
        // Non-2xx responses are read from errorStream, which can be null; a null stream and a
        // blank body both leave responseText null.
        val responseText = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
            .takeIf { it.isNotBlank() }
        // A body that is not a JSON object makes the JSONObject constructor throw JSONException
        // here, before the status is checked.
        val envelope = responseText?.let(::JSONObject)

        if (statusCode !in 200..299) {
            // The error code comes from error.code, so a 401 with {"error":{"code":"X"}} gives
            // ZunoApiException(401, "X"); a blank or absent code gives null.
            throw ZunoApiException(statusCode, envelope?.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() })
        }
        // A 2xx reply still fails unless success is exactly true, and an empty body also ends up
        // here.
        if (envelope?.optBoolean("success") != true) {
            throw ZunoApiException(statusCode, null)
        }
        val data = envelope.optJSONObject("data") ?: throw ZunoApiException(statusCode, null)
        ZunoEntitlementResponse(
            allowed = data.optBoolean("allowed"),
            type = data.optString("type").takeIf { it.isNotBlank() },
            entitlementId = data.optString("entitlementId").takeIf { it.isNotBlank() },
            startsAt = data.optString("startsAt").takeIf { it.isNotBlank() },
            expiresAt = data.optString("expiresAt").takeIf { it.isNotBlank() },
            reason = data.optString("reason").takeIf { it.isNotBlank() },
            subscriptionSummary = data.optJSONObject("subscriptionSummary")?.let {
                // optInt returns 0 for a missing key, so purchasedDurationDays checks has and
                // isNull to keep an absent value null rather than 0; remainingSeconds has no such
                // check and falls back to 0.
                ZunoSubscriptionSummary(
                    hasPaidPlan = it.optBoolean("hasPaidPlan"),
                    planId = it.optString("planId").takeIf { value -> value.isNotBlank() },
                    planCode = it.optString("planCode").takeIf { value -> value.isNotBlank() },
                    planName = it.optString("planName").takeIf { value -> value.isNotBlank() },
                    purchasedDurationDays = it.optInt("purchasedDurationDays").takeIf { _ -> it.has("purchasedDurationDays") && !it.isNull("purchasedDurationDays") },
                    startsAt = it.optString("startsAt").takeIf { value -> value.isNotBlank() },
                    expiresAt = it.optString("expiresAt").takeIf { value -> value.isNotBlank() },
                    accessUntil = it.optString("accessUntil").takeIf { value -> value.isNotBlank() },
                    remainingSeconds = it.optLong("remainingSeconds")
                )
            } ?: ZunoSubscriptionSummary(
                hasPaidPlan = false,
                planId = null,
                planCode = null,
                planName = null,
                purchasedDurationDays = null,
                startsAt = null,
                expiresAt = null,
                accessUntil = null,
                remainingSeconds = 0L
            )
        )
    } finally {
        connection.disconnect()
    }
}
