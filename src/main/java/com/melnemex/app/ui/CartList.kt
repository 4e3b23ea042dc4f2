/*
 * Renders cart items as a lazy column with 10 dp gaps. Each card's item-based callbacks are turned
 * into calls keyed by product id, so the caller only deals with ids and quantities.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.melnemex.app.data.remote.ZunoStoreCartItem

@Composable
internal fun CartList(
    items: List<ZunoStoreCartItem>,
    currencyPreference: String,
    onFeedback: (String) -> Unit,
    onUpdate: (String, Int) -> Unit,
    onRemove: (String) -> Unit
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        items(items) { item ->
            // Each cart change also reports a feedback message
            CartItemCard(
                item,
                { cartItem, quantity ->
                    onUpdate(cartItem.product.id, quantity)
                    // Feedback is sent only after onUpdate has received the product id and the new
                    // quantity.
                    onFeedback("Cantidad actualizada en el carrito")
                },
                { cartItem ->
                    onRemove(cartItem.product.id)
                    // The removal message likewise follows the onRemove call.
                    onFeedback("Producto eliminado del carrito")
                }
            )
        }
    }
}
