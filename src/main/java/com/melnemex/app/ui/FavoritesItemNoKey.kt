package com.melnemex.app.ui

/**
 * Key function that returns null for every item, whatever it is.
 */
internal object FavoritesItemNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
