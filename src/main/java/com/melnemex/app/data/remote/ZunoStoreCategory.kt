/*
 * Identifies a store category by id, display name and slug.
 */
package com.melnemex.app.data.remote

data class ZunoStoreCategory(
    val id: String,
    val name: String,
    val slug: String,
)
