package com.melnemex.app.ui

/**
 * Gives every item a null content type, so all items share one type.
 */
internal object FavoritesItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
