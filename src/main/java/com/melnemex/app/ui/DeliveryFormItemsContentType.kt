/*
 * Maps a lazy list index to its item's content type via contentType.
 */
package com.melnemex.app.ui

class DeliveryFormItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
