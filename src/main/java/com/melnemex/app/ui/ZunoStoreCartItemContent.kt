/*
 * Renders the cart row at the given index in a lazy list. The update and remove callbacks are
 * wrapped in handlers that share the feedback state, and the handlers are then passed to
 * CartItemCard.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.melnemex.app.data.remote.ZunoStoreCartItem

internal class ZunoStoreCartItemContent(
  private val items: List<ZunoStoreCartItem>,
  private val onUpdate: (ZunoStoreCartItem, Int) -> Unit,
  private val onRemove: (ZunoStoreCartItem) -> Unit,
  private val feedback: MutableState<String>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    // Keyed only on the callback, so a new lambda rebuilds the handler, while a changed feedback
    // state does not.
    val handleUpdate = remember(onUpdate) { ZunoStoreCartUpdateHandler(onUpdate, feedback) }
    val handleRemove = remember(onRemove) { ZunoStoreCartRemoveHandler(onRemove, feedback) }
    CartItemCard(item, handleUpdate, handleRemove)
  }
}
