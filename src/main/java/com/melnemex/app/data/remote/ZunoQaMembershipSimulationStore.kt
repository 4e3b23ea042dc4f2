/*
 * Keeps the chosen QA membership simulation in private shared preferences and applies it to
 * entitlement responses. Each entry point first checks the package name, so outside QA get returns
 * OFF, set does nothing and apply passes the entitlement through.
 */
package com.melnemex.app.data.remote

import android.content.Context

object ZunoQaMembershipSimulationStore {
    private const val PREFERENCES_NAME = "zuno_qa_membership_simulation"
    private const val MODE_KEY = "mode"
    private const val QA_APPLICATION_ID = "com.melnemex.app.qa"

    private fun isQa(context: Context): Boolean =
        context.applicationContext.packageName == QA_APPLICATION_ID

    fun get(context: Context): ZunoQaMembershipSimulation {
        if (!isQa(context)) return ZunoQaMembershipSimulation.OFF
        return runCatching {
            val raw = context.applicationContext
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(MODE_KEY, ZunoQaMembershipSimulation.OFF.name)
            // A missing value defaults to OFF, and an unknown stored name makes valueOf throw,
            // which runCatching turns into OFF.
            ZunoQaMembershipSimulation.valueOf(raw.orEmpty())
        }.getOrDefault(ZunoQaMembershipSimulation.OFF)
    }

    fun set(context: Context, simulation: ZunoQaMembershipSimulation) {
        if (!isQa(context)) return
        // The in-memory value changes at once, so get sees it right away, while the disk write
        // happens later.
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(MODE_KEY, simulation.name)
            .apply()
    }

    fun apply(
        context: Context,
        entitlement: ZunoEntitlementResponse,
        nowMillis: Long = System.currentTimeMillis(),
    ): ZunoEntitlementResponse {
        if (!isQa(context)) return entitlement
        return simulateQaMembership(entitlement, get(context), nowMillis)
    }
}
