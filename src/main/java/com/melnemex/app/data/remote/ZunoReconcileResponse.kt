/*
 * Holds a payment reconcile result; only confirmedAt may be null.
 */
package com.melnemex.app.data.remote

data class ZunoReconcileResponse(
    val paymentId: String,
    val provider: String,
    val status: String,
    val confirmedAt: String?,
)
