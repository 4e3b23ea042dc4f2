package com.melnemex.app.ui

internal object ZunoGenresDefaultKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument and always returns null for every item.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
