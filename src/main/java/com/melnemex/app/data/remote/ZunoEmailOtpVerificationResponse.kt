/*
 * Groups the user, device, session and token records into one response value.
 */
package com.melnemex.app.data.remote

data class ZunoEmailOtpVerificationResponse(
    val user: ZunoAuthenticatedUser,
    val device: ZunoAuthenticatedDevice,
    val session: ZunoAuthenticatedSession,
    val tokens: ZunoAuthTokens,
)
