/*
 * Keeps one technical-incident consent record in private shared preferences, bound to a single
 * user and device pair, and bumps a generation counter on every change. A caller keeps the
 * generation returned by setEnabled and later checks it with isGenerationCurrent to detect any
 * change since. Revoking drops the owner fields and clears that owner's incidents while holding
 * the outbox coordinator's lock.
 */
package com.melnemex.app.data.account

import android.content.Context
import android.content.SharedPreferences

object ZunoTechnicalIncidentConsentStore {
    const val CONSENT_VERSION = 1
    private const val PREFS = "zuno_technical_incidents"
    private const val KEY_VERSION = "consent_version"
    private const val KEY_USER_ID = "consent_user_id"
    private const val KEY_DEVICE_ID = "consent_device_id"
    private const val KEY_ENABLED = "consent_enabled"
    private const val KEY_GENERATION = "consent_generation"

    private fun preferences(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isEnabled(context: Context, userId: String, deviceId: String): Boolean {
        val prefs = preferences(context)
        // A different schema version, a different owner or no stored record all read as disabled.
        return prefs.getInt(KEY_VERSION, 0) == CONSENT_VERSION &&
            prefs.getString(KEY_USER_ID, null) == userId &&
            prefs.getString(KEY_DEVICE_ID, null) == deviceId &&
            prefs.getBoolean(KEY_ENABLED, false)
    }

    /**
     * Gives 0 when the stored owner differs, so another owner's generation never matches.
     */
    fun generation(context: Context, userId: String, deviceId: String): Long =
        preferences(context).takeIf {
            it.getString(KEY_USER_ID, null) == userId &&
                it.getString(KEY_DEVICE_ID, null) == deviceId
        }?.getLong(KEY_GENERATION, 0L) ?: 0L

    /**
     * Zero is rejected because setEnabled and revoke only write values of 1 or more.
     */
    fun isGenerationCurrent(context: Context, userId: String, deviceId: String, generation: Long): Boolean =
        generation > 0L &&
            isEnabled(context, userId, deviceId) &&
            generation(context, userId, deviceId) == generation

    fun setEnabled(context: Context, userId: String, deviceId: String, enabled: Boolean): Long {
        val prefs = preferences(context)
        // Read without an owner check, so the counter keeps rising across owners; a stored 3
        // becomes 4.
        val nextGeneration = prefs.getLong(KEY_GENERATION, 0L) + 1L
        prefs.edit()
            .putInt(KEY_VERSION, CONSENT_VERSION)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_DEVICE_ID, deviceId)
            .putLong(KEY_GENERATION, nextGeneration)
            .putBoolean(KEY_ENABLED, enabled)
            .commit()
        return nextGeneration
    }

    fun revoke(context: Context, userId: String, deviceId: String) {
        // Other code holding this lock cannot interleave with the consent reset and clearing.
        synchronized(ZunoTechnicalOutboxCoordinator.incidentFilesLock) {
            val prefs = preferences(context)
            val nextGeneration = prefs.getLong(KEY_GENERATION, 0L) + 1L
            prefs.edit()
                .putInt(KEY_VERSION, CONSENT_VERSION)
                .putLong(KEY_GENERATION, nextGeneration)
                .putBoolean(KEY_ENABLED, false)
                .remove(KEY_USER_ID)
                .remove(KEY_DEVICE_ID)
                .commit()
            // Passes the caller's ids because the stored ones were just removed.
            ZunoTechnicalIncidentStore.clearForOwner(context, userId, deviceId)
        }
    }
}
