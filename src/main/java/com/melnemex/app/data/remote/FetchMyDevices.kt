/*
 * Lists the devices registered to the signed-in user through a bearer-token GET to devices/me on
 * the IO dispatcher. It validates the response in the same order as the account lookup: status
 * first, then the success flag, then the data.devices array, throwing ZunoApiException on any
 * failure. Each array entry becomes a ZunoDeviceInfo with an optional nested ZunoLicenseInfo.
 */
package com.melnemex.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getMyDevicesIo(accessToken: String): List<ZunoDeviceInfo> = withContext(Dispatchers.IO) {
    val url = URL("${ZunoApiClient.BASE_URL}devices/me")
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
        val responseText = ((if (statusCode in 200..299) conn.inputStream else conn.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: "")
            .takeIf { it.isNotBlank() }

        val err = responseText?.let { JSONObject(it) }

        // For a failed status, the exception carries error.code from the body when it is present
        // and non-blank, so a 401 whose body holds a code passes that code on; otherwise the code
        // is null.
        if (statusCode !in 200..299) {
            throw ZunoApiException(
                statusCode,
                err?.optJSONObject("error")?.optString("code")?.takeIf(String::isNotBlank)
            )
        }

        // A 2xx response with no body, or without success true, is still treated as a failure.
        if (err == null || !err.optBoolean("success")) {
            throw ZunoApiException(statusCode, null)
        }

        // A missing data object or devices array throws, while an empty array returns an empty
        // list.
        val devicesArray = err.optJSONObject("data")?.optJSONArray("devices")
            ?: throw ZunoApiException(statusCode, null)

        // The list keeps server order, and any entry that is not an object makes getJSONObject
        // throw, which fails the whole call.
        return@withContext List(devicesArray.length()) { index ->
            val obj = devicesArray.getJSONObject(index)
            // Absent optional strings become null and isCurrent defaults to false. The license is
            // null when the entry has no license object, and remainingSeconds defaults to 0.
            ZunoDeviceInfo(
                id = obj.requiredString("id", statusCode),
                type = obj.requiredString("type", statusCode),
                platform = obj.requiredString("platform", statusCode),
                status = obj.requiredString("status", statusCode),
                isCurrent = obj.optBoolean("isCurrent"),
                model = obj.optString("model").takeIf(String::isNotBlank),
                appVersion = obj.requiredString("appVersion", statusCode),
                appBuild = obj.requiredString("appBuild", statusCode),
                registeredAt = obj.requiredString("registeredAt", statusCode),
                lastSeenAt = obj.optString("lastSeenAt").takeIf(String::isNotBlank),
                revokedAt = obj.optString("revokedAt").takeIf(String::isNotBlank),
                license = obj.optJSONObject("license")?.let { l ->
                    ZunoLicenseInfo(
                        licenseId = l.optString("licenseId").takeIf(String::isNotBlank),
                        type = l.requiredString("type", statusCode),
                        status = l.requiredString("status", statusCode),
                        planName = l.requiredString("planName", statusCode),
                        planId = l.requiredString("planId", statusCode),
                        startsAt = l.requiredString("startsAt", statusCode),
                        accessUntil = l.requiredString("accessUntil", statusCode),
                        remainingSeconds = l.optLong("remainingSeconds")
                    )
                }
            )
        }
    } finally {
        conn.disconnect()
    }
}
