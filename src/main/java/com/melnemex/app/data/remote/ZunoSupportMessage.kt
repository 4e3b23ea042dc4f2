/*
 * Immutable record of one support message; only createdAt may be null.
 */
package com.melnemex.app.data.remote

data class ZunoSupportMessage(
    val messageId: String,
    val senderType: String,
    val body: String,
    val createdAt: String?
)
