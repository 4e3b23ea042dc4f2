/*
 * Records one plan purchase: payment and subscription status, validity window, and coins earned
 * with whether the reward was applied or reversed.
 */
package com.melnemex.app.data.remote

data class ZunoPlanPurchaseDetail(
    val reference: String,
    val planName: String,
    val planCode: String?,
    val durationDays: Int?,
    val purchasedAt: String?,
    val amountCop: String?,
    val paymentStatus: String,
    val subscriptionStatus: String?,
    val validFrom: String?,
    val validUntil: String?,
    val coinsEarned: Int,
    val rewardApplied: Boolean,
    val rewardReversed: Boolean,
)
