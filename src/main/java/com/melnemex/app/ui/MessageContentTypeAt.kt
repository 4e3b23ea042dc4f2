/*
 * Maps a list index to contentType applied to the item there.
 */
package com.melnemex.app.ui

internal class MessageContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int) = contentType(items[index])
}
