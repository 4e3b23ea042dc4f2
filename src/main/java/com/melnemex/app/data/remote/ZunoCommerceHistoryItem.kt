/*
 * Describes one commerce history entry, its coin counts, and its payment and commerce statuses.
 */
package com.melnemex.app.data.remote

/**
 * amountCop is nullable text rather than a number.
 */
data class ZunoCommerceHistoryItem(
    val id: String,
    val type: String,
    val createdAt: String?,
    val title: String,
    val subtitle: String?,
    val amountCop: String?,
    val coinsApplied: Int,
    val coinsEarned: Int,
    val paymentStatus: String,
    val commerceStatus: String,
    val detailType: String,
    val detailId: String,
)
