/*
 * Possible outcomes of PlaybackEntitlementGate.evaluate(); only Allowed comes with the gate's
 * authorization flag set to true.
 */
package com.melnemex.app.data.repository

sealed interface PlaybackEntitlementResult {
    data object Allowed : PlaybackEntitlementResult
    data object AuthenticationRequired : PlaybackEntitlementResult
    data object AccessDenied : PlaybackEntitlementResult
    data object AccessExpired : PlaybackEntitlementResult
    data object NetworkError : PlaybackEntitlementResult
}
