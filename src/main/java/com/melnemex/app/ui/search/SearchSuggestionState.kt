/*
 * Snapshot of the suggestion list for one query, with loading and error flags.
 */
package com.melnemex.app.ui.search

data class SearchSuggestionState(
    val query: String = "",
    val suggestions: List<String> = emptyList(),
    val loading: Boolean = false,
    val error: Boolean = false,
)
