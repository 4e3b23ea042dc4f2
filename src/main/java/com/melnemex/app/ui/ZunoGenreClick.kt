/*
 * Captures a genre so calling this passes it to onGenreClick.
 */
package com.melnemex.app.ui

private class ZunoGenreClick(private val onGenreClick: (String) -> Unit, private val genre: String) : () -> Unit {
    override fun invoke() = onGenreClick(genre)
}
