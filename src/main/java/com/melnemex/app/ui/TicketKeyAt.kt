/*
 * Maps a list index to the key computed for that item.
 */
package com.melnemex.app.ui

internal class TicketKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {

    override fun invoke(index: Int) = key(items[index])
}
