/*
 * Loads the store categories and maps each entry to a ZunoStoreCategory.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.remote.ZunoApiClient.orEmpty
import org.json.JSONObject

internal suspend fun storeCategoriesIo(accessToken: String): List<ZunoStoreCategory> {
    val response = ZunoApiClient.supportRequest(accessToken, "GET", "store/categories", null)
    return response.optJSONArray("items").orEmpty().map { value ->
        val item = value as JSONObject
        // The id prefers categoryId and falls back to id, and absent fields become empty strings.
        ZunoStoreCategory(
            id = item.optString("categoryId", item.optString("id")),
            name = item.optString("name"),
            slug = item.optString("slug")
        )
    }
}
