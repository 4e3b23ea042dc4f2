/*
 * Simulated membership states for QA, where OFF leaves entitlements unchanged.
 */
package com.melnemex.app.data.remote

enum class ZunoQaMembershipSimulation {
    OFF,
    EXPIRING_THREE_DAYS,
    EXPIRED,
}
