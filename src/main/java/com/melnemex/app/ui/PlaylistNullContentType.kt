/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.melnemex.app.ui

internal object PlaylistNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
