/*
 * Carries one checkout quote as data: items, subtotals, coin redemption figures, cash due, points,
 * and whether purchase may proceed.
 */
package com.melnemex.app.data.remote

/**
 * items and issues default to empty lists; reason is the only nullable field.
 */
data class ZunoStoreCheckoutQuote(
    val items: List<ZunoCheckoutQuoteItem> = emptyList(),
    val subtotalCop: Int,
    val eligibleSubtotalCop: Int,
    val coinBalance: Int,
    val coinValueCop: Int,
    val coinRedemptionEnabled: Boolean,
    val maxUsableCoins: Int,
    val requestedCoins: Int,
    val coinsApplied: Int,
    val coinDiscountCop: Int,
    val cashDueCop: Int,
    val availablePoints: Int,
    val totalPoints: Int,
    val canPurchase: Boolean,
    val reason: String?,
    val issues: List<String> = emptyList(),
)
