/*
 * Click handler that passes the captured product's id to the open-product callback, leaving
 * navigation to the caller.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.remote.ZunoStoreProduct

internal class FavoritesOpenProductClick(
    private val onOpenProduct: (String) -> Unit,
    private val product: ZunoStoreProduct,
) : () -> Unit {
    override fun invoke() {
        onOpenProduct(product.id)
    }
}
