/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.melnemex.app.ui

object NullItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
