package com.melnemex.app.ui

/**
 * Returns null for every item, so the lazy list falls back to position-based keys.
 */
internal object MessageListNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
