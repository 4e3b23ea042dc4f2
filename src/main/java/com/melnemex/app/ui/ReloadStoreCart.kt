/*
 * Refreshes the shared cart state from the repository as a suspend lambda. Any failure is
 * swallowed and the previous items stay in place.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreCartItem
import com.melnemex.app.data.repository.ZunoStoreRepository

internal class ReloadStoreCart(
    private val storeRepository: ZunoStoreRepository,
    private val storeCart: MutableState<List<ZunoStoreCartItem>>
) : suspend () -> Unit {
    override suspend fun invoke() {
        runCatching { storeRepository.cart() }
            .onSuccess { storeCart.value = it.items }
    }
}
