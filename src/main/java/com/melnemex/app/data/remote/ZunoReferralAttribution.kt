/*
 * Holds a referral code binding with its bind time and status.
 */
package com.melnemex.app.data.remote

data class ZunoReferralAttribution(
    val code: String,
    val boundAt: String,
    val status: String,
)
