/*
 * Adapts a per-item contentType function to an index-based one by looking up items[index].
 */
package com.melnemex.app.ui

fun zunoNotificationItemContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>,
): (Int) -> Any? = { index -> contentType(items[index]) }
