/*
 * Describes a started payment for a plan, with an optional checkout link.
 */
package com.melnemex.app.data.account

data class ZunoPendingPayment(
    val paymentId: String,
    val planId: String,
    val startedAt: Long,
    val userId: String,
    val checkoutUrl: String? = null,
)
