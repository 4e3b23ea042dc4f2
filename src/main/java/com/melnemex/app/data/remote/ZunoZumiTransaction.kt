/*
 * One transaction: direction, integer amount, optional reason and creation time.
 */
package com.melnemex.app.data.remote

data class ZunoZumiTransaction(
    val direction: String,
    val amount: Int,
    val reason: String?,
    val createdAt: String?,
)
