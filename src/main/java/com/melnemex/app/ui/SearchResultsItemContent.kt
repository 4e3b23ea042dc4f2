/*
 * Builds the item-content lambda for a lazy list of search results. Each index reads its result,
 * and the click callback is remembered per handler and result, so recompositions reuse it.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melnemex.app.ui.search.SearchResult

@Composable
internal fun SearchResultsItemContent(items: List<SearchResult>, onResultClick: (SearchResult) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val result = items[index]
    val onClick = remember(onResultClick, result) { SearchResultClickAction(onResultClick, result) }
    SearchResultItem(result = result, onClick = onClick)
}
