/*
 * Asks the repository to reconcile the pending order, then writes the returned order and its
 * status message into the caller's Compose state, or a fallback message on failure, and finally
 * clears the busy flag.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreOrder
import com.melnemex.app.data.repository.ZunoStoreRepository

internal suspend fun reconcilePendingOrder(
  repo: ZunoStoreRepository,
  pendingIdState: MutableState<String?>,
  createdOrderState: MutableState<ZunoStoreOrder?>,
  messageState: MutableState<String>,
  reconcileBusyState: MutableState<Boolean>,
) {
  runCatching {
    // A null pending id throws here, and runCatching turns that into the fallback message.
    repo.reconcile(pendingIdState.value!!)
  }.onSuccess { order ->
    createdOrderState.value = order
    messageState.value = orderMessage(order.status, order.paymentStatus)
    // Keep the active order while the payment is still pending.
    if (order.paymentStatus !in setOf("PENDING", "PENDING_PAYMENT")) repo.clearActiveOrderId()
  }.onFailure { messageState.value = "Estamos confirmando tu compra." }
  reconcileBusyState.value = false
}
