/*
 * Immutable summary of one support ticket; lastMessageAt is its only nullable field.
 */
package com.melnemex.app.data.remote

data class ZunoSupportTicket(
    val ticketId: String,
    val ticketNumber: String,
    val subject: String,
    val category: String,
    val status: String,
    val lastMessageAt: String?,
    val unread: Boolean
)
