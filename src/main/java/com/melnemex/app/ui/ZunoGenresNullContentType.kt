/*
 * Content-type function that gives every item the same null type.
 */
package com.melnemex.app.ui

internal object ZunoGenresNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
