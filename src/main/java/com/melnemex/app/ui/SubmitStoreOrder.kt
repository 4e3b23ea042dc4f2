/*
 * Places a store order from the cart items and trimmed checkout form fields, then publishes the
 * outcome through Compose state. On success the order id is saved as the active order and the
 * completion callback runs. After that, either the external checkout page opens or the final
 * status message is shown. A failure while building or placing the order becomes an error message.
 */
package com.melnemex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreCartItem
import com.melnemex.app.data.remote.ZunoStoreDelivery
import com.melnemex.app.data.remote.ZunoStoreOrder
import com.melnemex.app.data.remote.ZunoStoreOrderRequestItem
import com.melnemex.app.data.repository.ZunoStoreRepository

internal suspend fun submitStoreOrder(
  repo: ZunoStoreRepository,
  items: List<ZunoStoreCartItem>,
  firstState: MutableState<String>,
  lastState: MutableState<String>,
  docTypeState: MutableState<String>,
  docNumberState: MutableState<String>,
  phoneState: MutableState<String>,
  addressState: MutableState<String>,
  cityState: MutableState<String>,
  neighborhoodState: MutableState<String>,
  instructionsState: MutableState<String>,
  useCoinsState: MutableState<Boolean>,
  onCompleted: () -> Unit,
  context: Context,
  createdOrderState: MutableState<ZunoStoreOrder?>,
  pendingIdState: MutableState<String?>,
  messageState: MutableState<String>,
  submittingState: MutableState<Boolean>,
) {
  runCatching {
    val orderItems = items.map { ZunoStoreOrderRequestItem(it.product.id, it.quantity) }
    val delivery =
      ZunoStoreDelivery(
        firstName = firstState.value.trim(),
        lastName = lastState.value.trim(),
        documentType = docTypeState.value.uppercase(),
        documentNumber = docNumberState.value.trim(),
        whatsappPhone = phoneState.value.trim(),
        deliveryAddress = addressState.value.trim(),
        city = cityState.value.trim(),
        neighborhood = neighborhoodState.value.trim(),
        instructions = instructionsState.value.trim().ifEmpty { null },
      )
    repo.order(orderItems, delivery, useCoinsState.value)
  }.onSuccess { order ->
    createdOrderState.value = order.takeIf { it.checkoutUrl == null }
    pendingIdState.value = order.id
    repo.saveActiveOrderId(order.id)
    onCompleted()
    val checkoutUrl = order.checkoutUrl
    // Only an https URL is launched; a missing or non-https URL falls through to the else branch.
    if (checkoutUrl?.startsWith("https://") == true) {
      context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(order.checkoutUrl)))
      messageState.value = "Estamos confirmando tu pago."
    } else {
      // No external payment page is opened here, so the saved active order id is dropped.
      repo.clearActiveOrderId()
      messageState.value = orderMessage(order.status, order.paymentStatus)
    }
  }.onFailure { messageState.value = orderErrorMessage(it) }
  submittingState.value = false
}
