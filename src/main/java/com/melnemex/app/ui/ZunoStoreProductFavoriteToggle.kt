/*
 * Sends one favorite change to the repository and turns the result into a user message, setting
 * favoriteState to the opposite of next when the call throws.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.repository.ZunoStoreRepository

internal suspend fun zunoStoreProductFavoriteToggle(
    repository: ZunoStoreRepository,
    product: ZunoStoreProduct,
    next: Boolean,
    messageState: MutableState<String>,
    favoriteState: MutableState<Boolean>,
) {
    // runCatching also catches CancellationException, so a cancelled request takes the failure
    // path and rolls back.
    runCatching { repository.favorite(product.id, next) }
        .onSuccess { messageState.value = if (next) "Añadido a favoritos" else "Eliminado de favoritos" }
        .onFailure {
            // Roll back the optimistic favorite state
            favoriteState.value = !next
            messageState.value = "No se pudo actualizar favoritos."
        }
}
