/*
 * Binds one search result to a handler, giving a no-argument click callback.
 */
package com.melnemex.app.ui

import com.melnemex.app.ui.search.SearchResult

internal fun SearchResultClickAction(onResultClick: (SearchResult) -> Unit, result: SearchResult): () -> Unit = {
    onResultClick(result)
}
