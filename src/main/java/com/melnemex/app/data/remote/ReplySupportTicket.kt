package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun replySupportTicketIo(
    accessToken: String,
    ticketId: String,
    body: String,
): ZunoSupportTicket = withContext(Dispatchers.IO) {
    // The body parameter is the message text and goes out as the JSON "body" field.
    val response = ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "POST",
        path = "support/me/tickets/$ticketId/messages",
        body = JSONObject().put("body", body),
    )
    // The ticket may come wrapped in a "ticket" object or as the response itself
    ZunoApiClient.supportTicketFromJson(response.optJSONObject("ticket") ?: response)
}
