/*
 * Deletes a product from the store cart with DELETE store/cart/items/{productId} on the IO
 * dispatcher, then converts the returned JSON into a cart response with cartFromJson.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeStoreCartItemIo(
    accessToken: String,
    productId: String,
): ZunoStoreCartResponse = withContext(Dispatchers.IO) {
    ZunoApiClient.cartFromJson(
        ZunoApiClient.supportRequest(
            accessToken = accessToken,
            method = "DELETE",
            path = "store/cart/items/$productId",
            body = null,
        )
    )
}
