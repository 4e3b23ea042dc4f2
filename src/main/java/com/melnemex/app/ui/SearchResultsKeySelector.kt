/*
 * Maps a lazy-list index to the key of the result at that position.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.Composable

import com.melnemex.app.ui.search.SearchResult

@Composable
internal fun SearchResultsKeySelector(items: List<SearchResult>, key: (SearchResult) -> Any): (Int) -> Any = { index: Int ->
    key(items[index])
}
