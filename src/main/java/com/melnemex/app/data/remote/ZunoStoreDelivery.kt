/*
 * Holds recipient identity, phone and address for a store delivery; only instructions is optional,
 * defaulting to null.
 */
package com.melnemex.app.data.remote

data class ZunoStoreDelivery(
    val firstName: String,
    val lastName: String,
    val documentType: String,
    val documentNumber: String,
    val whatsappPhone: String,
    val deliveryAddress: String,
    val city: String,
    val neighborhood: String,
    val instructions: String? = null,
)
