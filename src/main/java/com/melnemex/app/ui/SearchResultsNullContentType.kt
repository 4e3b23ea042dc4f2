/*
 * Content-type function that gives every result the same null type.
 */
package com.melnemex.app.ui

import com.melnemex.app.ui.search.SearchResult

internal val searchResultsNullContentType: (SearchResult) -> Any? = { null }
