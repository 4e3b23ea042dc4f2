/*
 * Immutable value for one store order, with its ZunoStoreOrderItem lines, point and cash totals,
 * and payment state.
 */
package com.melnemex.app.data.remote

/**
 * Every field after the first seven has a default, so callers may omit it.
 */
data class ZunoStoreOrder(
    val id: String,
    val productId: String,
    val mode: String,
    val points: Int,
    val cashCop: String,
    val status: String,
    val paymentStatus: String,
    val checkoutUrl: String? = null,
    val paymentId: String? = null,
    val items: List<ZunoStoreOrderItem> = emptyList(),
    val coinsApplied: Int = 0,
    val coinValueCop: Int? = null,
    val coinDiscountCop: String? = null,
    val cashDueCop: String? = null,
    val paymentRetryAvailable: Boolean = false,
)
