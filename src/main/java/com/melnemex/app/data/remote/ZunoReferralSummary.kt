/*
 * Aggregates referral totals; referralCode may be null, counts default to zero, rewards to empty.
 */
package com.melnemex.app.data.remote

data class ZunoReferralSummary(
    val referralCode: String?,
    val invitedCount: Int = 0,
    val freeCount: Int = 0,
    val paidCount: Int = 0,
    val coinsEarned: Int = 0,
    val rewards: List<ZunoReferralReward> = emptyList(),
)
