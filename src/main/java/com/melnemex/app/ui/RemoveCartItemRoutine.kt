package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreCartItem
import com.melnemex.app.data.repository.ZunoStoreRepository

internal class RemoveCartItemRoutine(
private val repository: ZunoStoreRepository,
private val id: String,
private val storeCart: MutableState<List<ZunoStoreCartItem>>,
) {
suspend operator fun invoke() {
    // On failure, reload the cart so the local state matches the server.
    runCatching { repository.removeCartItem(id) }.onFailure {
        // If the reload also fails, storeCart keeps its value and both errors are dropped. On
        // success storeCart isn't written.
        runCatching { repository.cart() }.onSuccess { cart -> storeCart.value = cart.items }
    }
}
}
