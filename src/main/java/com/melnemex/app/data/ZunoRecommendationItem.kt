/*
 * One recommended video entry, with every field defaulting to empty or zero.
 */
package com.melnemex.app.data

data class ZunoRecommendationItem(
    val position: Int = 0,
    val videoId: String = "",
    val title: String = "",
    val artist: String = "",
    val thumbnailUrl: String = "",
    val videoUrl: String = "",
)
