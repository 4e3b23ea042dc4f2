/*
 * Remembers the last approved notice key so shouldPresent approves each key once, until reset
 * clears it.
 */
package com.melnemex.app.data.remote

/** Memoriza el último aviso presentado para no repetirlo. */
internal class ZunoExpiryNoticeSession {
    private var presentedEntitlementKey: String? = null

    fun shouldPresent(entitlement: ZunoEntitlementResponse, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val key = entitlement.subscriptionSummary.accessUntil
            ?: entitlement.expiresAt
            ?: entitlement.entitlementId
            ?: return false
        // The key is stored only after the policy check passes, so a rejected entitlement may
        // present later.
        if (presentedEntitlementKey == key || !shouldShowExpiryNotice(entitlement, nowMillis)) return false
        presentedEntitlementKey = key
        return true
    }

    fun reset() { presentedEntitlementKey = null }
}
