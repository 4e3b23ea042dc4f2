package com.melnemex.app.data.remote

import org.json.JSONObject

fun listSupportTicketsIo(accessToken: String): List<ZunoSupportTicket> {
    val root = ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "GET",
        path = "support/me/tickets",
        body = null
    )
    // A non-object entry in items throws ClassCastException instead of being skipped.
    return with(ZunoApiClient) { root.optJSONArray("items").orEmpty() }.map { ZunoApiClient.supportTicketFromJson(it as JSONObject) }
}
