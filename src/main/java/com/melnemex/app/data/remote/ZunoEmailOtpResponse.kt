/*
 * Holds a challenge id plus expiry and resend delays, in seconds.
 */
package com.melnemex.app.data.remote

data class ZunoEmailOtpResponse(
    val challengeId: String,
    val expiresInSeconds: Int,
    val resendAfterSeconds: Int,
)
