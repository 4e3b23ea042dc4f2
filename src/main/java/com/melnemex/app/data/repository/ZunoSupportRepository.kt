/*
 * Thin wrapper that passes one fixed access token to each support-ticket API call. The token is
 * captured at construction and never refreshed here, so an expired token surfaces as whatever
 * error the API client throws. Callers need a new instance to use a fresh token.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoSupportTicket
import com.melnemex.app.data.remote.ZunoSupportTicketDetail

class ZunoSupportRepository(
    private val accessToken: String,
) {
    suspend fun create(category: String, subject: String, message: String): ZunoSupportTicket =
        ZunoApiClient.createSupportTicket(accessToken, category, subject, message)

    suspend fun list(): List<ZunoSupportTicket> = ZunoApiClient.listSupportTickets(accessToken)

    suspend fun detail(ticketId: String): ZunoSupportTicketDetail =
        ZunoApiClient.getSupportTicket(accessToken, ticketId)

    suspend fun reply(ticketId: String, body: String): ZunoSupportTicket =
        ZunoApiClient.replySupportTicket(accessToken, ticketId, body)

    suspend fun unreadCount(): Int = ZunoApiClient.supportUnreadCount(accessToken)
}
