/*
 * Clears the store cart through the repository when invoked as a suspend lambda. If clearing
 * throws, it refetches the server cart and writes those items into the shared Compose state. A
 * successful clear writes nothing to the state here.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreCartItem
import com.melnemex.app.data.repository.ZunoStoreRepository

internal class ClearStoreCartAndReload(
    private val storeRepository: ZunoStoreRepository,
    private val storeCart: MutableState<List<ZunoStoreCartItem>>
) : suspend () -> Unit {
    override suspend fun invoke() {
        // If clearing fails, resync the local cart with the server's current state.
        runCatching { storeRepository.clearCart() }
            .onFailure {
                // A failure here is swallowed too, so the state keeps its old items.
                runCatching { storeRepository.cart() }
                    .onSuccess { storeCart.value = it.items }
            }
    }
}
