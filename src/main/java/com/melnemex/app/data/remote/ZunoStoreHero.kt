/*
 * Holds one store hero entry with optional image and texts, a required action type, a priority and
 * an end time.
 */
package com.melnemex.app.data.remote

data class ZunoStoreHero(
    val id: String,
    val imageUrl: String?,
    val title: String?,
    val body: String?,
    val ctaLabel: String?,
    val actionType: String,
    val actionValue: String?,
    val priority: Int,
    val endsAt: String?
)
