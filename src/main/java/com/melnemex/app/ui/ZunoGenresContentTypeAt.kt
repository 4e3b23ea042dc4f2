/*
 * Maps an index to contentType of items[index]; out-of-range indexes throw.
 */
package com.melnemex.app.ui

internal class ZunoGenresContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
