/*
 * Immutable snapshot of a results screen: the query, the hits so far, and flags for loading,
 * error, empty results and loading further pages.
 */
package com.melnemex.app.ui.search

data class SearchResultsState(
    val query: String = "",
    val results: List<SearchResult> = emptyList(),
    val loading: Boolean = false,
    val error: Boolean = false,
    val empty: Boolean = false,
    val loadingMore: Boolean = false,
    val hasMore: Boolean = false,
)
