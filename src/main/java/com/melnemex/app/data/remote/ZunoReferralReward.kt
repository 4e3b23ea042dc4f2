/*
 * Describes one reward: a plan label, coin amount and enabled flag.
 */
package com.melnemex.app.data.remote

data class ZunoReferralReward(
    val planLabel: String,
    val amountCoins: Int,
    val enabled: Boolean,
)
