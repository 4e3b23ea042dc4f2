/*
 * Groups history items with page, limit and total values for a paged listing.
 */
package com.melnemex.app.data.remote

data class ZunoCommerceHistoryPage(
    val items: List<ZunoCommerceHistoryItem>,
    val page: Int,
    val limit: Int,
    val total: Int,
)
