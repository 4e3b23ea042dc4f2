/*
 * States whether access is allowed, its optional window and reason, and a non-null subscription
 * summary.
 */
package com.melnemex.app.data.remote

data class ZunoEntitlementResponse(
    val allowed: Boolean,
    val type: String?,
    val entitlementId: String?,
    val startsAt: String?,
    val expiresAt: String?,
    val reason: String?,
    val subscriptionSummary: ZunoSubscriptionSummary,
)
