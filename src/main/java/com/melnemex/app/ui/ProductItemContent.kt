/*
 * Renders one row of a lazy product list as a ProductCard and wires up its favorite, add and open
 * actions. On add, the next cart quantity is worked out from the cartItems list captured at
 * construction. That quantity is sent to the repository in a coroutine, and on success the local
 * cart is reconciled with the returned items. onAddToCart is called at once with a quantity of 1,
 * without waiting for the repository.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreCartItem
import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.repository.ZunoStoreRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProductItemContent(
    private val items: List<ZunoStoreProduct>,
    private val catalogMode: Boolean,
    private val scope: CoroutineScope,
    private val repo: ZunoStoreRepository,
    private val cartItems: List<ZunoStoreCartItem>,
    private val onReconcileCart: (List<ZunoStoreCartItem>) -> Unit,
    private val onAddToCart: (ZunoStoreProduct, Int) -> Unit,
    private val onOpenProduct: (String) -> Unit,
    private val favorites: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // index comes from the lazy list and must lie within the bounds of items, or the lookup
        // throws.
        val product = items[index]
        ProductCard(
            product = product,
            catalogMode = catalogMode,
            isFavorite = favorites.value.contains(product.id),
            onToggleFavorite =
                zunoStoreFavoriteClick(
                    product,
                    scope,
                    favorites,
                    repo,
                ),
            onAdd = {
                // One more than the quantity already in the cart, or 1 if the product is not there yet.
                val nextQuantity =
                    cartItems
                        .firstOrNull { item -> item.product.id == product.id }
                        ?.quantity
                        ?.plus(1)
                        ?: 1
                scope.launch {
                    // With 2 already in the cart, the request sets the quantity to 3. runCatching
                    // catches any thrown error, so on failure onReconcileCart is never called.
                    runCatching { repo.updateCart(product.id, nextQuantity) }
                        .onSuccess { cart -> onReconcileCart(cart.items) }
                }
                onAddToCart(product, 1)
            },
            onOpen = { onOpenProduct(product.id) },
        )
    }
}
