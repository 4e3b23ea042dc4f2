/*
 * Groups the rating fields that ZunoStoreProduct also carries; only ratingCount is non-nullable.
 */
package com.melnemex.app.data.remote

data class ZunoStoreRatingSummary(
    val ratingAverage: Double?,
    val ratingCount: Int,
    val myRating: Int?
)
