/*
 * Carries a store item's points, stock and purchase verdict with an optional reason, plus
 * coin-redemption amounts.
 */
package com.melnemex.app.data.remote

/**
 * Every coin field defaults to zero or false, so callers can build it without coin data.
 */
data class ZunoStoreEligibility(
    val availablePoints: Int,
    val requiredPoints: Int,
    val missingPoints: Int,
    val availableStock: Int,
    val canPurchase: Boolean,
    val reason: String? = null,
    val coinBalance: Int = 0,
    val coinValueCop: Int = 0,
    val coinRedemptionEnabled: Boolean = false,
    val maxUsableCoins: Int = 0,
    val requestedCoins: Int = 0,
    val coinsApplied: Int = 0,
    val coinDiscountCop: Int = 0,
    val cashDueCop: Int = 0
)
