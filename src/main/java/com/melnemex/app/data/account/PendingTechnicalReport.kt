/*
 * Holds one queued technical report: gzipped payload, its SHA-256 string, optional description,
 * one attempt counter and next-attempt time.
 */
package com.melnemex.app.data.account

data class PendingTechnicalReport(
    val reportId: String,
    val userId: String,
    val deviceId: String,
    val description: String?,
    val appVersion: String,
    val appBuild: String,
    val capturedAt: Long,
    val attempts: Int,
    val nextAttemptAt: Long,
    val payloadGzip: ByteArray,
    val payloadSha256: String
)
