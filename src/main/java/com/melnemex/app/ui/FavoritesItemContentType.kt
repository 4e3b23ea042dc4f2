/*
 * Maps a list index to its item's content type through the given function.
 */
package com.melnemex.app.ui

internal class FavoritesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
