/*
 * Immutable pair of a product id and a quantity, naming one line to order.
 */
package com.melnemex.app.data.remote

data class ZunoStoreOrderRequestItem(
    val productId: String,
    val quantity: Int,
)
