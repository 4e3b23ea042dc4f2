/*
 * Holds one captured technical incident with its gzipped snapshot and SHA-256 string, tracking the
 * alert and the snapshot by separate attempt counters and next-attempt times.
 */
package com.melnemex.app.data.account

import com.melnemex.app.data.TechnicalIncidentDeviceSnapshot

data class PendingTechnicalIncident(
    val incidentId: String,
    val userId: String,
    val deviceId: String,
    val kind: String,
    val deviceSnapshot: TechnicalIncidentDeviceSnapshot,
    val capturedAt: Long,
    val consentGeneration: Long,
    val snapshotGzip: ByteArray,
    val snapshotSha256: String,
    val alertSent: Boolean,
    val alertAttempts: Int,
    val alertNextAttemptAt: Long,
    val snapshotAttempts: Int,
    val snapshotNextAttemptAt: Long
)
