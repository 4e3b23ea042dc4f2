/*
 * Triggers reconciliation of one store order and parses the returned JSON as a ZunoStoreOrder.
 */
package com.melnemex.app.data.remote

internal suspend fun reconcileStoreOrderIo(accessToken: String, id: String): ZunoStoreOrder =
    ZunoApiClient.orderFromJson(
        ZunoApiClient.supportRequest(accessToken, "POST", "store/orders/$id/reconcile", null)
    )
