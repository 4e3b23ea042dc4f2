package com.melnemex.app.data.remote

/**
 * The server's session id for a verified sign-in.
 */
data class ZunoAuthenticatedSession(
    val sessionId: String,
)
