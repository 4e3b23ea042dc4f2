/*
 * Looks up the item at an index and returns key applied to it.
 */
package com.melnemex.app.ui

class GalleryItemsKey(private val key: (Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
