/*
 * Maps a list index, which must be an Int, to the content type the function gives that product.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.remote.ZunoStoreProduct

class ItemContentTypeAt(
    private val contentType: (ZunoStoreProduct) -> Any?,
    private val items: List<ZunoStoreProduct>,
) : Function1<Any?, Any?> {
    override fun invoke(index: Any?): Any? =
        contentType(items[index as Int])
}
