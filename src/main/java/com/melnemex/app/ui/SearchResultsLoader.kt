/*
 * Suspend lambda that runs YouTubeSearchProvider.search for the query fixed at construction and
 * returns its results.
 */
package com.melnemex.app.ui

import com.melnemex.app.ui.search.SearchResult
import com.melnemex.app.ui.search.YouTubeSearchProvider

internal class SearchResultsLoader(
    private val query: String
) : suspend () -> List<SearchResult> {
    override suspend fun invoke(): List<SearchResult> = YouTubeSearchProvider.search(query)
}
