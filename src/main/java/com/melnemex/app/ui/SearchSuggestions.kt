/*
 * Suspends while fetching suggestion strings for a query from SearchSuggestionProvider.
 */
package com.melnemex.app.ui

import com.melnemex.app.ui.search.SearchSuggestionProvider

internal suspend fun suggestionsFor(query: String): List<String> =
    SearchSuggestionProvider.fetchSuggestions(query)
