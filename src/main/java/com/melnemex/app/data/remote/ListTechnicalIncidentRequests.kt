/*
 * Lists the caller's pending technical incident requests and turns each object in the response's
 * items array into an incident id and expiry pair.
 */
package com.melnemex.app.data.remote

fun listTechnicalIncidentRequestsIo(accessToken: String): List<ZunoTechnicalIncidentRequest> {
    val root = ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "GET",
        path = "support/me/technical-incidents/requests",
        body = null,
    )
    // A response without an items array gives an empty list rather than an error.
    val items = root.optJSONArray("items") ?: return emptyList()
    return buildList {
        for (index in 0 until items.length()) {
            // Null or non-object entries are skipped, so one bad element does not abort the list.
            val item = items.optJSONObject(index) ?: continue
            add(
                ZunoTechnicalIncidentRequest(
                    incidentId = item.optString("incidentId"),
                    expiresAt = item.optString("expiresAt"),
                )
            )
        }
    }
}
