/*
 * Holds one store item as an immutable value: the catalog fields without defaults must be
 * supplied, while the gallery, rating, favorite, promotion and branding fields default to empty,
 * false, zero or null.
 */
package com.melnemex.app.data.remote

/**
 * As a data class, two instances are equal when every field matches, and copy() can change single
 * fields such as isFavorite or myRating.
 */
data class ZunoStoreProduct(
    val id: String,
    val name: String,
    val description: String,
    val category: String,
    val imageUrl: String?,
    val gallery: List<String> = emptyList(),
    val mode: String,
    val points: Int,
    val cashCop: String?,
    val stock: Int,
    val status: String? = null,
    val categoryId: String? = null,
    val promotionActive: Boolean = false,
    val basePoints: Int? = null,
    val baseCashCop: String? = null,
    val featured: Boolean = false,
    val brand: String? = null,
    val ratingAverage: Double? = null,
    val ratingCount: Int = 0,
    val myRating: Int? = null,
    val isFavorite: Boolean = false,
    val promotionEndsAt: String? = null,
    val coinRedemptionEnabled: Boolean = false,
    val catalogImageUrl: String? = null
)
