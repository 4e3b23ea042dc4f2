/*
 * Lists the caller's support tickets with a GET and converts each element of the items array with
 * the shared ticket parser.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.remote.ZunoApiClient.orEmpty
import org.json.JSONObject

fun listSupportTicketsIo(accessToken: String): List<ZunoSupportTicket> {
    val root = ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "GET",
        path = "support/me/tickets",
        body = null
    )
    // The hard cast means a non-object element throws rather than being skipped.
    return root.optJSONArray("items").orEmpty().map { ZunoApiClient.supportTicketFromJson(it as JSONObject) }
}
