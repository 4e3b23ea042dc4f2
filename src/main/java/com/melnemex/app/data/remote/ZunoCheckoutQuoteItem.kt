/*
 * Carries one product's checkout quote: quantity, stock, optional pricing, and whether purchase is
 * allowed.
 */
package com.melnemex.app.data.remote

data class ZunoCheckoutQuoteItem(
    val productId: String,
    val quantity: Int,
    val stock: Int,
    val purchaseMode: String?,
    val pricingCashCop: Int?,
    val coinRedemptionEnabled: Boolean,
    val canPurchase: Boolean,
    val reason: String?,
)
