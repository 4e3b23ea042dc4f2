package com.melnemex.app.ui

/**
 * Returns null for every item, so the lazy list falls back to position-based keys.
 */
internal object TicketListNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
