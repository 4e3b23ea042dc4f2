/*
 * Returns a click handler that flips a product id in the shared favorites set right away, then
 * sends the change to the repository in the given scope.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.repository.ZunoStoreRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun zunoStoreFavoriteClick(
    product: ZunoStoreProduct,
    scope: CoroutineScope,
    favorites: MutableState<Set<String>>,
    repository: ZunoStoreRepository,
): () -> Unit = {
    val shouldFavorite = product.id !in favorites.value
    // Update optimistically, then revert if the request fails
    favorites.value = if (shouldFavorite) favorites.value + product.id else favorites.value - product.id
    scope.launch {
        runCatching { repository.favorite(product.id, shouldFavorite) }
            .onFailure {
                // The revert uses the captured shouldFavorite, not the current set. A failed add
                // removes the id, and a failed removal puts it back.
                favorites.value = if (shouldFavorite) favorites.value - product.id else favorites.value + product.id
            }
    }
}
