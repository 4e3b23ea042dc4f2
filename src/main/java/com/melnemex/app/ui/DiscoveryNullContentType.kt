/*
 * Content-type function that returns null for every item it is given.
 */
package com.melnemex.app.ui

object DiscoveryNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
