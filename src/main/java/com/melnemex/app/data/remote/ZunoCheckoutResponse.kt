/*
 * Holds a payment's id, provider, status, and optional reference and checkout URL.
 */
package com.melnemex.app.data.remote

data class ZunoCheckoutResponse(
    val paymentId: String,
    val provider: String,
    val status: String,
    val externalReference: String?,
    val checkoutUrl: String?,
)
