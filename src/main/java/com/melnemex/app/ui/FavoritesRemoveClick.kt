/*
 * Click handler that launches a coroutine to unfavorite the product in the repository, and only on
 * success drops it from the shared list, notifies the callback and posts a confirmation message.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.repository.ZunoStoreRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FavoritesRemoveClick(
    private val scope: CoroutineScope,
    private val repo: ZunoStoreRepository,
    private val product: ZunoStoreProduct,
    private val onRemoveFavorite: (String) -> Unit,
    private val products: MutableState<List<ZunoStoreProduct>>,
    private val feedback: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // runCatching turns any thrown failure into a failed Result, so an error sets a
            // message instead of ending the coroutine.
            val result = runCatching { repo.favorite(product.id, false) }
            if (result.isSuccess) {
                products.value = products.value.filterNot { item -> item.id == product.id }
                onRemoveFavorite(product.id)
                feedback.value = "Eliminado de favoritos"
            } else {
                feedback.value = "No se pudo actualizar favoritos."
            }
        }
    }
}
