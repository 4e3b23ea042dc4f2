/*
 * Fetches one support ticket for the token holder with a GET and returns a detail object. The
 * shared helper parses the ticket fields from the response root, and the messages array is mapped
 * entry by entry into message objects.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.remote.ZunoApiClient.orEmpty
import org.json.JSONObject

fun getSupportTicketIo(accessToken: String, ticketId: String): ZunoSupportTicketDetail {
    val root = ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "GET",
        path = "support/me/tickets/$ticketId",
        body = null
    )
    // Each entry is cast to JSONObject, so an element that is not an object throws
    // ClassCastException and the whole call fails.
    val messages = root.optJSONArray("messages").orEmpty().map { entry ->
        val item = entry as JSONObject
        // optString yields an empty string for missing fields, but createdAt alone is turned into
        // null when blank.
        ZunoSupportMessage(
            messageId = item.optString("messageId"),
            senderType = item.optString("senderType"),
            body = item.optString("body"),
            createdAt = item.optString("createdAt").ifBlank { null }
        )
    }
    return ZunoSupportTicketDetail(
        ticket = ZunoApiClient.supportTicketFromJson(root),
        messages = messages
    )
}
