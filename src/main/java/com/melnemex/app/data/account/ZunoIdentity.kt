/*
 * Immutable record tying one user to a provider identity and an optional verification time.
 */
package com.melnemex.app.data.account

data class ZunoIdentity(
    val identityId: String,
    val userId: String,
    val provider: ZunoIdentityProvider,
    val normalizedIdentifier: String,
    val verifiedAt: String?,
    val createdAt: String,
)
