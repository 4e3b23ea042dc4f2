/*
 * Sends a DELETE for the store cart with no body and parses the reply as a cart.
 */
package com.melnemex.app.data.remote

internal suspend fun clearStoreCartIo(accessToken: String): ZunoStoreCartResponse = ZunoApiClient.cartFromJson(
    ZunoApiClient.supportRequest(accessToken, "DELETE", "store/cart", null),
)
