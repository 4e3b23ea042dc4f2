package com.melnemex.app.ui

/**
 * Gives every item a null content type, so all items share one type.
 */
object RecentNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
