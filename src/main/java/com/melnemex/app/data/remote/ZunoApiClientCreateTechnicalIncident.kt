/*
 * Sends a technical incident record with a fixed ANDROID platform to
 * support/me/technical-incidents through supportRequest on the IO dispatcher, and hands the
 * response to incidentResult.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.TechnicalIncidentDeviceSnapshot

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun ZunoApiClient.createTechnicalIncidentIo(
    accessToken: String,
    incidentId: String,
    kind: String,
    schemaVersion: Int,
    appVersion: String,
    appBuild: String,
    capturedAt: Long,
    consentVersion: Int,
    deviceSnapshot: TechnicalIncidentDeviceSnapshot
): ZunoTechnicalIncidentResult = withContext(Dispatchers.IO) {
    // capturedAt is in epoch milliseconds and is written as an ISO-8601 UTC string, so 0 becomes
    // 1970-01-01T00:00:00Z. The result of toJson is wrapped in JSONObject so the snapshot nests as
    // an object.
    incidentResult(
        supportRequest(
            accessToken,
            "POST",
            "support/me/technical-incidents",
            JSONObject()
                .put("incidentId", incidentId)
                .put("kind", kind)
                .put("schemaVersion", schemaVersion)
                .put("appVersion", appVersion)
                .put("appBuild", appBuild)
                .put("platform", "ANDROID")
                .put("capturedAt", Instant.ofEpochMilli(capturedAt).toString())
                .put("consentVersion", consentVersion)
                .put("deviceSnapshot", JSONObject(deviceSnapshot.toJson()))
        )
    )
}
