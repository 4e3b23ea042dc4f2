/*
 * Immutable subscription snapshot: every plan and date field may be null, but remainingSeconds is
 * always a non-null Long.
 */
package com.melnemex.app.data.remote

data class ZunoSubscriptionSummary(
    val hasPaidPlan: Boolean,
    val planId: String?,
    val planCode: String?,
    val planName: String?,
    val purchasedDurationDays: Int?,
    val startsAt: String?,
    val expiresAt: String?,
    val accessUntil: String?,
    val remainingSeconds: Long
)
