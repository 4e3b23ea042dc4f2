/*
 * Click handler that asks the callback to add one unit of the product, then writes a confirmation
 * message into the shared feedback state.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

import com.melnemex.app.data.remote.ZunoStoreProduct

internal class FavoritesAddToCartClick(
    private val onAddToCart: (ZunoStoreProduct, Int) -> Unit,
    private val product: ZunoStoreProduct,
    private val feedback: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onAddToCart(product, 1)
        feedback.value = "Producto agregado al carrito"
    }
}
