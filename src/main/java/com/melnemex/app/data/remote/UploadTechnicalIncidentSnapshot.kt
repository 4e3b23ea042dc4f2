/*
 * Posts a diagnostic snapshot for one incident to its diagnostic path and converts the reply with
 * incidentResult. The snapshot holds the schema version, the capture time and the caller's payload
 * and hash strings.
 */
package com.melnemex.app.data.remote

import java.time.Instant

import org.json.JSONObject

internal suspend fun uploadTechnicalIncidentSnapshotIo(
    accessToken: String,
    incidentId: String,
    schemaVersion: Int,
    capturedAt: Long,
    payloadSha256: String,
    payloadGzipBase64: String,
): ZunoTechnicalIncidentResult {
    val path = "support/me/technical-incidents/$incidentId/diagnostic"
    return ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "POST",
        path = path,
        body = JSONObject()
            .put("schemaVersion", schemaVersion)
            .put("capturedAt", Instant.ofEpochMilli(capturedAt).toString())
            .put("payloadSha256", payloadSha256)
            .put("payloadGzipBase64", payloadGzipBase64),
    ).let(ZunoApiClient::incidentResult)
}
