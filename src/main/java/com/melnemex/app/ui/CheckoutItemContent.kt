/*
 * Draws one checkout row: the lazy list passes an index, which picks the cart item shown through
 * CheckoutItem; an out-of-range index throws.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.melnemex.app.data.remote.ZunoStoreCartItem

internal class CheckoutItemContent(
    private val items: List<ZunoStoreCartItem>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        CheckoutItem(item)
    }
}
