/*
 * Pairs a store product with a quantity, which defaults to one.
 */
package com.melnemex.app.data.remote

data class ZunoStoreCartItem(
    val product: ZunoStoreProduct,
    val quantity: Int = 1,
)
