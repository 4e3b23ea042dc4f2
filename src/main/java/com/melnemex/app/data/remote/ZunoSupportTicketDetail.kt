/*
 * Bundles a ZunoSupportTicket with a list of ZunoSupportMessage values.
 */
package com.melnemex.app.data.remote

data class ZunoSupportTicketDetail(
    val ticket: ZunoSupportTicket,
    val messages: List<ZunoSupportMessage>
)
