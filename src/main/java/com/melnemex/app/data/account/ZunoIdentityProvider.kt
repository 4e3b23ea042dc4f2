/*
 * Enumerates the four sign-in providers that a ZunoIdentity can carry.
 */
package com.melnemex.app.data.account

enum class ZunoIdentityProvider {
    PHONE,
    EMAIL,
    GOOGLE,
    FACEBOOK,
}
