/*
 * Supplies a key function that returns null for every cart item.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.remote.ZunoStoreCartItem

private object ZunoStoreCheckoutItemKey : (ZunoStoreCartItem) -> Any? {
  override fun invoke(item: ZunoStoreCartItem): Any? = null
}
