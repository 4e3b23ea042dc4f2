/*
 * Maps a list index to its item's key through the given function.
 */
package com.melnemex.app.ui

internal class CheckoutItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
