/*
 * Holds a user's ID and status string, plus a display name that may be null.
 */
package com.melnemex.app.data.remote

data class ZunoAuthenticatedUser(
    val userId: String,
    val displayName: String?,
    val status: String,
)
