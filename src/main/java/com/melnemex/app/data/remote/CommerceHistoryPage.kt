/*
 * Fetches one page of commerce history filtered by type and status, and maps each JSON entry to a
 * history item. Entries in the items array that are not objects are dropped. When the reply omits
 * page or limit, the requested values are used, while a missing total reads as 0.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.remote.ZunoApiClient.orEmpty
import org.json.JSONObject

internal suspend fun commerceHistoryIo(
    accessToken: String,
    type: String,
    status: String,
    page: Int,
    limit: Int,
): ZunoCommerceHistoryPage = ZunoApiClient.supportRequest(
    accessToken,
    "GET",
    "store/commerce/history?type=$type&status=$status&page=$page&limit=$limit",
    null,
).let { payload ->
    ZunoCommerceHistoryPage(
        items = payload.optJSONArray("items").orEmpty().mapNotNull { item ->
            (item as? JSONObject)?.let {
                // Blank strings become null for createdAt and amountCop, and subtitle also becomes
                // null for the literal text null in any letter case. Missing coin counts read as
                // 0, and the other strings stay empty.
                ZunoCommerceHistoryItem(
                    id = it.optString("id"),
                    type = it.optString("type"),
                    createdAt = it.optString("createdAt").takeIf(String::isNotBlank),
                    title = it.optString("title"),
                    subtitle = it.optString("subtitle").takeIf { value ->
                        value.isNotBlank() && !value.equals("null", ignoreCase = true)
                    },
                    amountCop = it.optString("amountCop").takeIf(String::isNotBlank),
                    coinsApplied = it.optInt("coinsApplied"),
                    coinsEarned = it.optInt("coinsEarned"),
                    paymentStatus = it.optString("paymentStatus"),
                    commerceStatus = it.optString("commerceStatus"),
                    detailType = it.optString("detailType"),
                    detailId = it.optString("detailId"),
                )
            }
        },
        page = payload.optInt("page", page),
        limit = payload.optInt("limit", limit),
        total = payload.optInt("total"),
    )
}
