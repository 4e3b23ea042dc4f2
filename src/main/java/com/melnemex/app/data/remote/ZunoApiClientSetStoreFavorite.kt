/*
 * Adds a product favorite with PUT or removes it with DELETE.
 */
package com.melnemex.app.data.remote

internal suspend fun setStoreFavoriteIo(
    accessToken: String,
    enabled: Boolean,
    productId: String
): Boolean {
    val response = ZunoApiClient.supportRequest(
        accessToken,
        if (enabled) "PUT" else "DELETE",
        "store/products/$productId/favorite",
        null
    )
    // A reply without isFavorite is taken to confirm the requested state.
    return response.optBoolean("isFavorite", enabled)
}
