package com.melnemex.app.ui

/**
 * Always returns null, whatever item it is given, so no per-item value is supplied.
 */
object GalleryThumbsNullKey : (Any?) -> Void? {
    override fun invoke(index: Any?): Void? = null
}
