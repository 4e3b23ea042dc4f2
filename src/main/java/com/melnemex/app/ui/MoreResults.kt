package com.melnemex.app.ui

import com.melnemex.app.ui.search.SearchResult
import com.melnemex.app.ui.search.SearchResultsState
import com.melnemex.app.ui.search.YouTubeSearchProvider

/**
 * Loads additional results for the query held in [SearchResultsState].
 */
suspend fun moreResults(state: SearchResultsState): List<SearchResult> {
    // Only the query reaches the provider; other state fields are not passed.
    return YouTubeSearchProvider.loadMore(state.query)
}
