/*
 * Converts an entitlement's end instant into seconds left, tests that against the notice window,
 * and formats it as text.
 */
package com.melnemex.app.data.remote

import java.time.Instant

/** Aviso local cuando el acceso vigente queda en 3 días o menos. */
internal const val ZUNO_EXPIRY_NOTICE_WINDOW_SECONDS = 3L * 24L * 60L * 60L

internal fun effectiveRemainingSeconds(entitlement: ZunoEntitlementResponse, nowMillis: Long = System.currentTimeMillis()): Long? {
    val accessUntil = entitlement.subscriptionSummary.accessUntil ?: entitlement.expiresAt ?: return null
    // An unparsable instant gives null rather than throwing; past instants clamp to 0.
    return runCatching {
        ((Instant.parse(accessUntil).toEpochMilli() - nowMillis) / 1000).coerceAtLeast(0)
    }.getOrNull()
}

internal fun shouldShowExpiryNotice(entitlement: ZunoEntitlementResponse, nowMillis: Long = System.currentTimeMillis()): Boolean {
    val remainingSeconds = effectiveRemainingSeconds(entitlement, nowMillis) ?: return false
    // Zero is excluded, so expired access never triggers a notice; 259,200 s still does.
    return entitlement.allowed && remainingSeconds in 1..ZUNO_EXPIRY_NOTICE_WINDOW_SECONDS
}

internal fun expiryNoticeRemainingLabel(remainingSeconds: Long): String {
    val days = remainingSeconds / 86_400
    val hours = (remainingSeconds % 86_400) / 3_600
    val minutes = (remainingSeconds % 3_600) / 60
    // E.g. 90,061 s gives "1 día y 1 h"; 3,661 s gives "1 h y 1 min".
    return when {
        days > 0 -> "$days día${if (days == 1L) "" else "s"} y $hours h"
        hours > 0 -> "$hours h y $minutes min"
        else -> "menos de 1 hora"
    }
}
