/*
 * Fetches the store cart and maps it into a ZunoStoreCartResponse holding the items and the
 * estimated totals.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.remote.ZunoApiClient.orEmpty
import org.json.JSONObject

internal suspend fun storeCartIo(accessToken: String): ZunoStoreCartResponse {
    val response = ZunoApiClient.supportRequest(accessToken, "GET", "store/cart", null)
    // A missing points total becomes 0, and a missing cash total becomes NaN, which is optDouble's
    // default.
    return ZunoStoreCartResponse(
        items = response.optJSONArray("items").orEmpty().mapNotNull { value ->
            val item = value as? JSONObject ?: return@mapNotNull null
            val product = item.optJSONObject("product") ?: return@mapNotNull null
            // A missing quantity counts as 1.
            ZunoStoreCartItem(
                product = ZunoApiClient.productFromJson(product),
                quantity = item.optInt("quantity", 1)
            )
        },
        totalPointsEstimate = response.optInt("totalPointsEstimate"),
        totalCashEstimate = response.optDouble("totalCashEstimate")
    )
}
