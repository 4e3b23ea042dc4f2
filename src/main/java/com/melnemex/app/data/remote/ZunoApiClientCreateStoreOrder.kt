/*
 * Builds the JSON body for a mobile store order, posts it to store/orders through supportRequest
 * on the IO dispatcher, and turns the response into a ZunoStoreOrder with orderFromJson.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ZunoApiClient.createStoreOrderIo(
    accessToken: String,
    items: List<ZunoStoreOrderRequestItem>,
    delivery: ZunoStoreDelivery,
    useCoins: Boolean,
    requestedCoins: Int?,
    key: String
): ZunoStoreOrder = withContext(Dispatchers.IO) {
    val itemsJson = JSONArray().also { array ->
        items.forEach { item ->
            array.put(JSONObject().put("productId", item.productId).put("quantity", item.quantity))
        }
    }
    // The caller's key is sent as idempotencyKey, and surface is fixed to MOBILE.
    val payload = JSONObject()
        .put("items", itemsJson)
        .put("surface", "MOBILE")
        .put("idempotencyKey", key)
        .put("useCoins", useCoins)
    // requestedCoins is sent only when coins are used and a count is given, so a count passed with
    // useCoins false is dropped.
    if (useCoins && requestedCoins != null) payload.put("requestedCoins", requestedCoins)
    // putOpt skips null, so blank or missing instructions leave the key out of the delivery
    // object.
    payload.put(
        "delivery",
        JSONObject()
            .put("firstName", delivery.firstName)
            .put("lastName", delivery.lastName)
            .put("documentType", delivery.documentType)
            .put("documentNumber", delivery.documentNumber)
            .put("whatsappPhone", delivery.whatsappPhone)
            .put("deliveryAddress", delivery.deliveryAddress)
            .put("city", delivery.city)
            .put("neighborhood", delivery.neighborhood)
            .putOpt("instructions", delivery.instructions?.takeIf { it.isNotBlank() })
    )
    orderFromJson(
        supportRequest(accessToken, "POST", "store/orders", payload)
    )
}
