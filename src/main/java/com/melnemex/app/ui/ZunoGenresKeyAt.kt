/*
 * Turns index lookups into key(items[index]); indexes must lie within items.
 */
package com.melnemex.app.ui

internal class ZunoGenresKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
