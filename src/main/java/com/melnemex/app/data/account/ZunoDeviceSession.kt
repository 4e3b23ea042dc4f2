/*
 * Holds one session's user, device and timestamps; lastUsedAt and revokedAt may be null.
 */
package com.melnemex.app.data.account

data class ZunoDeviceSession(
    val sessionId: String,
    val userId: String,
    val deviceId: String,
    val createdAt: String,
    val lastUsedAt: String?,
    val expiresAt: String,
    val revokedAt: String?
)
