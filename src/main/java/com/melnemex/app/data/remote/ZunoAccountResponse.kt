/*
 * Account details for one user; email and display name may be absent.
 */
package com.melnemex.app.data.remote

data class ZunoAccountResponse(
    val userId: String,
    val email: String?,
    val displayName: String?,
    val status: String,
    val createdAt: String
)
