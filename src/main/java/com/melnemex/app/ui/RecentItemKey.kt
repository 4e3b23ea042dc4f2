/*
 * Index-based wrapper that applies the key function to the item at that position.
 */
package com.melnemex.app.ui

class RecentItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
