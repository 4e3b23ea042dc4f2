/*
 * Loads the plan list with an authenticated GET to plans on the IO dispatcher. It applies the same
 * status, success-flag and envelope checks as the entitlement call, but expects data to be a JSON
 * array. Every element must be an object, or the whole call throws ZunoApiException.
 */
package com.melnemex.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun ZunoApiClient.getPlansIo(accessToken: String): List<ZunoPlan> = withContext(Dispatchers.IO) {
    val connection = URL("${BASE_URL}plans").openConnection() as HttpURLConnection
    try {
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer $accessToken")
        }
        val statusCode = connection.responseCode
        val responseText = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
            .takeIf { it.isNotBlank() }
        val envelope = responseText?.let(::JSONObject)

        if (statusCode !in 200..299) {
            throw ZunoApiException(statusCode, envelope?.optJSONObject("error")?.optString("code")?.takeIf { it.isNotBlank() })
        }
        if (envelope?.optBoolean("success") != true) {
            throw ZunoApiException(statusCode, null)
        }
        val data = envelope.optJSONArray("data") ?: throw ZunoApiException(statusCode, null)
        buildList {
            for (index in 0 until data.length()) {
                // A single entry that is not an object aborts the entire list instead of being
                // skipped.
                val item = data.optJSONObject(index) ?: throw ZunoApiException(statusCode, null)
                // durationDays and rewardPoints use optInt, so a missing value becomes 0, while
                // the other fields go through requiredString together with the status code.
                add(
                    ZunoPlan(
                        planId = item.requiredString("planId", statusCode),
                        code = item.requiredString("code", statusCode),
                        name = item.requiredString("name", statusCode),
                        durationDays = item.optInt("durationDays"),
                        priceAmount = item.requiredString("priceAmount", statusCode),
                        currency = item.requiredString("currency", statusCode),
                        rewardPoints = item.optInt("rewardPoints")
                    )
                )
            }
        }
    } finally {
        // disconnect runs after a successful parse and after every throw, so the connection is
        // always released.
        connection.disconnect()
    }
}
