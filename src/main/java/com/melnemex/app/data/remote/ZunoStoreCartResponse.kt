/*
 * Groups cart items with estimated totals in points and cash.
 */
package com.melnemex.app.data.remote

data class ZunoStoreCartResponse(
    val items: List<ZunoStoreCartItem>,
    val totalPointsEstimate: Int,
    val totalCashEstimate: Double,
)
