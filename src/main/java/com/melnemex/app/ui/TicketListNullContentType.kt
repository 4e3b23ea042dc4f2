package com.melnemex.app.ui

/**
 * Gives every item a null content type, so all items share one type.
 */
internal object TicketListNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
