/*
 * Builds a checkout quote request from cart items and coin preferences, posts it through the
 * shared support request helper and turns the reply into a quote with checkoutQuoteFromJson.
 */
package com.melnemex.app.data.remote

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun checkoutQuoteIo(
    accessToken: String,
    useCoins: Boolean,
    items: List<ZunoStoreOrderRequestItem>,
    requestedCoins: Int?,
): ZunoStoreCheckoutQuote = ZunoApiClient.checkoutQuoteFromJson(
    ZunoApiClient.supportRequest(accessToken, "POST", "store/checkout/quote", JSONObject().apply {
        // Each item is sent with only productId and quantity, and an empty list still sends an
        // empty items array.
        put("items", JSONArray().also { array ->
            items.forEach { item ->
                array.put(JSONObject().put("productId", item.productId).put("quantity", item.quantity))
            }
        })
        put("useCoins", useCoins)
        // Requested coins are only sent when coins are used
        if (useCoins && requestedCoins != null) put("requestedCoins", requestedCoins)
    }),
)
