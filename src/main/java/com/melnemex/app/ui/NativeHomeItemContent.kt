/*
 * Builds the per-index item lambda for a lazy list of search results. Each index reads its result
 * and pairs it with a remembered click callback, which is reused across recompositions until the
 * handler or the result changes.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.melnemex.app.ui.search.SearchResult

@Composable
internal fun NativeHomeItemContent(items: List<SearchResult>, onForYouClick: (SearchResult) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { index: Int ->
    val result = items[index]
    val onClick = remember(onForYouClick, result) { ForYouClickHandler(onForYouClick, result) }
    ZunoForYouItem(result = result, onClick = onClick)
}

/**
 * Captures one result so that a no-argument click can pass it back.
 */
internal fun ForYouClickHandler(onForYouClick: (SearchResult) -> Unit, result: SearchResult): () -> Unit = {
    onForYouClick(result)
}
