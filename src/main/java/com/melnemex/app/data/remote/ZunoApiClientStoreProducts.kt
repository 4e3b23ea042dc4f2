package com.melnemex.app.data.remote

import com.melnemex.app.data.remote.ZunoApiClient.orEmpty
import org.json.JSONObject

/**
 * GETs a list; non-object entries are dropped rather than failing the whole list.
 */
private fun <T> listAt(accessToken: String, path: String, parse: (JSONObject) -> T): List<T> {
    val response = ZunoApiClient.supportRequest(accessToken, "GET", path, null)
    return response.optJSONArray("items").orEmpty().mapNotNull { (it as? JSONObject)?.let(parse) }
}

internal suspend fun storeProductsIo(accessToken: String): List<ZunoStoreProduct> =
    listAt(accessToken, "store/products", ZunoApiClient::productFromJson)

internal suspend fun storeProductIo(accessToken: String, id: String): ZunoStoreProduct =
    ZunoApiClient.productFromJson(ZunoApiClient.supportRequest(accessToken, "GET", "store/products/$id", null))

/**
 * requestedCoins asks how many coins could be applied; missing numbers read as 0.
 */
internal suspend fun storeEligibilityIo(accessToken: String, id: String, requestedCoins: Int): ZunoStoreEligibility {
    val j = ZunoApiClient.supportRequest(
        accessToken,
        "GET",
        "store/products/$id/eligibility?requestedCoins=$requestedCoins",
        null,
    )
    return ZunoStoreEligibility(
        availablePoints = j.optInt("availablePoints"),
        requiredPoints = j.optInt("requiredPoints"),
        missingPoints = j.optInt("missingPoints"),
        availableStock = j.optInt("availableStock"),
        canPurchase = j.optBoolean("canPurchase"),
        reason = j.optString("reason").takeIf { it.isNotBlank() },
        coinBalance = j.optInt("coinBalance"),
        coinValueCop = j.optInt("coinValueCop"),
        coinRedemptionEnabled = j.optBoolean("coinRedemptionEnabled"),
        maxUsableCoins = j.optInt("maxUsableCoins"),
        requestedCoins = j.optInt("requestedCoins", requestedCoins),
        coinsApplied = j.optInt("coinsApplied"),
        coinDiscountCop = j.optInt("coinDiscountCop"),
        cashDueCop = j.optInt("cashDueCop"),
    )
}

internal suspend fun storeFavoritesIo(accessToken: String): List<ZunoStoreProduct> =
    listAt(accessToken, "store/favorites", ZunoApiClient::productFromJson)

internal suspend fun storeOrdersIo(accessToken: String): List<ZunoStoreOrder> =
    listAt(accessToken, "store/orders", ZunoApiClient::orderFromJson)

/**
 * An order the server does not know (404) gives null.
 */
internal suspend fun storeOrderIo(accessToken: String, id: String): ZunoStoreOrder? =
    try {
        ZunoApiClient.orderFromJson(ZunoApiClient.supportRequest(accessToken, "GET", "store/orders/$id", null))
    } catch (e: ZunoApiException) {
        if (e.statusCode == 404) null else throw e
    }
