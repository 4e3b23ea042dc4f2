/*
 * Maps a list index, which must be an Int, to the key of that product.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.remote.ZunoStoreProduct

class ItemKeyAt(
    private val key: (ZunoStoreProduct) -> Any,
    private val items: List<ZunoStoreProduct>,
) : Function1<Any?, Any> {
    override fun invoke(index: Any?): Any =
        key(items[index as Int])
}
