/*
 * Keeps one random UUID device id in private SharedPreferences and creates it on first request;
 * both methods lock the object, so concurrent first calls get the same id.
 */
package com.melnemex.app.data.account

import android.content.Context
import java.util.UUID

object ZunoDeviceIdentityStore {
    private const val PREFERENCES_NAME = "zuno_device_identity"
    private const val KEY_DEVICE_ID = "device_id"

    @Synchronized
    fun getOrCreateDeviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_DEVICE_ID, null)
        // A blank stored value counts as missing and gets replaced.
        if (!existing.isNullOrBlank()) return existing

        val generated = UUID.randomUUID().toString()
        // commit writes synchronously, so the id is stored before it is returned.
        prefs.edit()
            .putString(KEY_DEVICE_ID, generated)
            .commit()
        return generated
    }

    @Synchronized
    fun getDeviceId(context: Context): String? {
        val prefs = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Returns null for a missing or blank id and never creates one.
        return prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
    }
}
