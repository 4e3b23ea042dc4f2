/*
 * Sets a cart item's quantity with a PUT to that product's path and parses the reply into a cart
 * with cartFromJson.
 */
package com.melnemex.app.data.remote

import org.json.JSONObject

internal suspend fun updateStoreCartItemIo(
    accessToken: String,
    productId: String,
    quantity: Int,
): ZunoStoreCartResponse =
    ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "PUT",
        path = "store/cart/items/$productId",
        body = JSONObject().put("quantity", quantity),
    ).let(ZunoApiClient::cartFromJson)
