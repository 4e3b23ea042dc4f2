/*
 * Tells whether a search result is a single video or a playlist.
 */
package com.melnemex.app.ui.search

enum class SearchResultType {
    VIDEO,
    PLAYLIST,
}
