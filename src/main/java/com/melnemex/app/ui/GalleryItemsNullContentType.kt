/*
 * Content-type function giving null for every item, so all items share one type.
 */
package com.melnemex.app.ui

object GalleryItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
