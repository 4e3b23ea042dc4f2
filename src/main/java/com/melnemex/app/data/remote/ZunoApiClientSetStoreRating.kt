/*
 * Sends one product's rating with PUT and returns the rating summary parsed from the server's
 * reply.
 */
package com.melnemex.app.data.remote

import org.json.JSONObject

internal suspend fun setStoreRatingIo(
    accessToken: String,
    productId: String,
    rating: Int
): ZunoStoreRatingSummary {
    val response = ZunoApiClient.supportRequest(
        accessToken,
        "PUT",
        "store/products/$productId/rating",
        JSONObject().put("rating", rating)
    )
    return ZunoApiClient.ratingFromJson(response)
}
