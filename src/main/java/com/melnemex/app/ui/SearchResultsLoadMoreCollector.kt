/*
 * Requests more search results by collecting a Boolean flow. It calls onLoadMore only when the
 * state reports more results and no load already in progress.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.melnemex.app.ui.search.SearchResultsState

import kotlinx.coroutines.flow.Flow

@Composable
internal fun SearchResultsLoadMoreCollector(state: SearchResultsState, flow: Flow<Boolean>, onLoadMore: () -> Unit) {
    // A new state object restarts the collection.
    LaunchedEffect(state) {
        flow.collect { shouldLoadMore ->
            if (shouldLoadMore && state.hasMore && !state.loadingMore) {
                onLoadMore()
            }
        }
    }
}
