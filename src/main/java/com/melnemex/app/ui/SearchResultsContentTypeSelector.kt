/*
 * Turns a per-result content-type function into an index-based one; indexes outside items throw.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.Composable

import com.melnemex.app.ui.search.SearchResult

@Composable
internal fun SearchResultsContentTypeSelector(items: List<SearchResult>, contentType: (SearchResult) -> Any?): (Int) -> Any? = { index: Int ->
    contentType(items[index])
}
