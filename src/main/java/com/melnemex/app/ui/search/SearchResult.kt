/*
 * Holds one search hit, a video or a playlist, with its thumbnail and labels; videoUrl defaults to
 * a watch link built from videoId.
 */
package com.melnemex.app.ui.search

data class SearchResult(
    val videoId: String,
    val title: String,
    val channel: String,
    val duration: String,
    val thumbnailUrl: String,
    val metadata: String = "",
    val videoUrl: String = "https://www.youtube.com/watch?v=$videoId",
    val resultType: SearchResultType = SearchResultType.VIDEO,
    val playlistId: String = "",
    val itemCountText: String = "",
    val firstVideoId: String = "",
)
