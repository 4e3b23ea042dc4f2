/*
 * Immutable account record: user id, optional display name, status, timestamp strings.
 */
package com.melnemex.app.data.account

data class ZunoAccount(
    val userId: String,
    val displayName: String?,
    val status: ZunoAccountStatus,
    val createdAt: String,
    val updatedAt: String
)
