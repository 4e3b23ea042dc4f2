/*
 * Immutable value for one order line: a product's unit points and cash, its quantity, and the line
 * subtotals.
 */
package com.melnemex.app.data.remote

data class ZunoStoreOrderItem(
    val productId: String,
    val productName: String,
    val brand: String?,
    val quantity: Int,
    val points: Int,
    val cashCop: String,
    val subtotalPoints: Int,
    val subtotalCashCop: String,
)
