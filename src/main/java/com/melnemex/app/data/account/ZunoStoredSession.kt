package com.melnemex.app.data.account

/**
 * The signed-in session. Two sessions are the same only when every field is equal, which is what
 * the compare-and-set operations of ZunoSessionStore test. Expiry times are epoch milliseconds.
 */
data class ZunoStoredSession(
    val userId: String,
    val sessionId: String,
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: Long,
    val refreshExpiresAt: Long,
)
