/*
 * Rewrites an entitlement response so the membership appears to expire in three days or to have
 * already expired, relative to nowMillis in epoch milliseconds. With OFF, the input is returned
 * before any field is touched.
 */
@file:JvmName("ZunoQaMembershipSimulationKt")

package com.melnemex.app.data.remote

import java.time.Instant

internal fun simulateQaMembership(
    entitlement: ZunoEntitlementResponse,
    simulation: ZunoQaMembershipSimulation,
    nowMillis: Long,
): ZunoEntitlementResponse {
    val expiresAt = when (simulation) {
        ZunoQaMembershipSimulation.OFF -> return entitlement
        ZunoQaMembershipSimulation.EXPIRING_THREE_DAYS ->
            Instant.ofEpochMilli(nowMillis + 3L * 24L * 60L * 60L * 1_000L).toString()
        ZunoQaMembershipSimulation.EXPIRED ->
            Instant.ofEpochMilli(nowMillis - 60_000L).toString()
    }
    // OFF has already returned above, but the when still lists it so it stays exhaustive.
    val remainingSeconds = when (simulation) {
        ZunoQaMembershipSimulation.EXPIRING_THREE_DAYS -> 3L * 24L * 60L * 60L
        ZunoQaMembershipSimulation.EXPIRED -> 0L
        ZunoQaMembershipSimulation.OFF -> entitlement.subscriptionSummary.remainingSeconds
    }
    // The entitlement's expiry, the summary's expiry and its access end share one simulated
    // instant. Access stays granted only for the expiring case.
    return entitlement.copy(
        allowed = simulation == ZunoQaMembershipSimulation.EXPIRING_THREE_DAYS,
        expiresAt = expiresAt,
        reason = if (simulation == ZunoQaMembershipSimulation.EXPIRED) "EXPIRED"
        else entitlement.reason,
        subscriptionSummary = entitlement.subscriptionSummary.copy(
            expiresAt = expiresAt,
            accessUntil = expiresAt,
            remainingSeconds = remainingSeconds,
        ),
    )
}
