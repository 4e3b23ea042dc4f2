/*
 * Uploads a technical report with its payloadSha256 and payloadGzipBase64 values through
 * supportRequest on the IO dispatcher, then reads the report's identifiers and status into a
 * ZunoTechnicalReportResult.
 */
package com.melnemex.app.data.remote

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ZunoApiClient.createTechnicalReportIo(
    accessToken: String,
    reportId: String,
    schemaVersion: Int,
    description: String?,
    appVersion: String,
    appBuild: String,
    capturedAt: Long,
    payloadSha256: String,
    payloadGzipBase64: String
): ZunoTechnicalReportResult = withContext(Dispatchers.IO) {
    // putOpt leaves description out when it is null, and capturedAt goes from epoch milliseconds
    // to an ISO-8601 instant string.
    val response = supportRequest(
        accessToken,
        "POST",
        "support/me/technical-reports",
        JSONObject()
            .put("reportId", reportId)
            .put("schemaVersion", schemaVersion)
            .putOpt("description", description)
            .put("appVersion", appVersion)
            .put("appBuild", appBuild)
            .put("platform", "ANDROID")
            .put("capturedAt", Instant.ofEpochMilli(capturedAt).toString())
            .put("payloadSha256", payloadSha256)
            .put("payloadGzipBase64", payloadGzipBase64)
    )
    // Missing keys in the returned object become empty strings, and a missing schemaVersion
    // becomes 0 instead of throwing.
    ZunoTechnicalReportResult(
        response.optString("reportId"),
        response.optString("ticketId"),
        response.optString("status"),
        response.optInt("schemaVersion")
    )
}
