/*
 * Asks the server to retry payment for order id and parses the returned order.
 */
package com.melnemex.app.data.remote

internal suspend fun retryStorePaymentIo(
    accessToken: String,
    id: String
): ZunoStoreOrder = ZunoApiClient.orderFromJson(
    ZunoApiClient.supportRequest(accessToken, "POST", "store/orders/$id/retry-payment", null)
)
