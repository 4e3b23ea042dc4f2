/*
 * Adapts a per-item key function to an index-based one by looking up items[index].
 */
package com.melnemex.app.ui

fun zunoNotificationItemKey(
    key: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> key(items[index]) }
