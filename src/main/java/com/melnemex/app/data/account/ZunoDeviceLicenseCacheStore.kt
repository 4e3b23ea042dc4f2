/*
 * Keeps one encrypted snapshot of a user's device list, with each device's optional license, in a
 * private SharedPreferences file. save turns the list into JSON, passes the text to
 * ZunoSessionStore.encryptMetadata and writes the two returned strings as ciphertext and IV,
 * replacing any earlier snapshot whichever user it belonged to. load reverses the path with
 * decryptMetadata and returns the snapshot only to the user it was saved for. A user mismatch, a
 * missing IV or any failure while decrypting or parsing wipes the store and yields null.
 */
package com.melnemex.app.data.account

import android.content.Context
import com.melnemex.app.data.remote.ZunoDeviceInfo
import com.melnemex.app.data.remote.ZunoLicenseInfo
import com.melnemex.app.data.remote.optStringOrNull
import org.json.JSONArray
import org.json.JSONObject

internal object ZunoDeviceLicenseCacheStore {
    private const val PREFERENCES_NAME = "zuno_device_license_cache"
    /**
     * Holds the first element of the encrypt result; IV holds the second, and load needs both to
     * decrypt.
     */
    private const val CIPHERTEXT = "ciphertext"
    private const val IV = "iv"

    fun save(
        context: Context,
        userId: String,
        devices: List<ZunoDeviceInfo>,
        fetchedAt: Long = System.currentTimeMillis()
    ) {
        // userId and fetchedAt sit inside the encrypted payload, so load can check the owner only
        // after decrypting.
        val payload = JSONObject()
            .put("userId", userId)
            .put("fetchedAt", fetchedAt)
            .put("devices", JSONArray().apply { devices.forEach { put(deviceJson(it)) } })
        // first is stored under CIPHERTEXT and second under IV, the order decryptMetadata takes
        // them in load.
        val encrypted = ZunoSessionStore.encryptMetadata(payload.toString())
        // Both keys go in one edit, and commit writes synchronously, so a load right after save
        // sees the new snapshot.
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(CIPHERTEXT, encrypted.first)
            .putString(IV, encrypted.second)
            .commit()
    }

    fun load(context: Context, userId: String): ZunoCachedDevices? {
        val preferences = context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // No ciphertext means nothing is cached; return null without touching the store.
        val ciphertext = preferences.getString(CIPHERTEXT, null) ?: return null
        // Ciphertext without an IV cannot be decrypted, so the half-written entry is wiped.
        val iv = preferences.getString(IV, null) ?: return clearAndReturnNull(context)
        // Exceptions from decryption, the JSONObject constructor or getJSONObject all land in
        // getOrElse, which clears the store.
        return runCatching {
            val payload = JSONObject(ZunoSessionStore.decryptMetadata(ciphertext, iv))
            // Cached data belongs to a different user; discard it.
            if (payload.optString("userId") != userId) {
                clear(context)
                // runCatching is inline, so this returns from load itself and getOrElse does not
                // run.
                return null
            }
            // A payload without a devices array yields an empty list rather than a failure.
            val array = payload.optJSONArray("devices") ?: JSONArray()
            ZunoCachedDevices(
                devices = List(array.length()) { deviceFromJson(array.getJSONObject(it)) },
                fetchedAt = payload.optLong("fetchedAt")
            )
        }.getOrElse {
            clear(context)
            null
        }
    }

    fun clear(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .commit()
    }

    /**
     * Optional fields go through putNullable so their keys are written as JSON null instead of
     * being dropped, which JSONObject.put does for a null value.
     */
    private fun deviceJson(device: ZunoDeviceInfo): JSONObject =
        JSONObject()
            .put("id", device.id)
            .put("type", device.type)
            .put("platform", device.platform)
            .put("status", device.status)
            .put("isCurrent", device.isCurrent)
            .putNullable("model", device.model)
            .put("appVersion", device.appVersion)
            .put("appBuild", device.appBuild)
            .put("registeredAt", device.registeredAt)
            .putNullable("lastSeenAt", device.lastSeenAt)
            .putNullable("revokedAt", device.revokedAt)
            .putNullable("license", device.license?.let(::licenseJson))

    private fun licenseJson(license: ZunoLicenseInfo): JSONObject =
        JSONObject()
            .putNullable("licenseId", license.licenseId)
            .put("type", license.type)
            .put("status", license.status)
            .put("planName", license.planName)
            .put("planId", license.planId)
            .put("startsAt", license.startsAt)
            .put("accessUntil", license.accessUntil)
            .put("remainingSeconds", license.remainingSeconds)

    /**
     * Mirrors deviceJson. Absent strings read as empty and absent booleans as false through the
     * opt getters, and a missing license object gives a null license.
     */
    private fun deviceFromJson(payload: JSONObject): ZunoDeviceInfo =
        ZunoDeviceInfo(
            id = payload.optString("id"),
            type = payload.optString("type"),
            platform = payload.optString("platform"),
            status = payload.optString("status"),
            isCurrent = payload.optBoolean("isCurrent"),
            model = payload.optStringOrNull("model"),
            appVersion = payload.optString("appVersion"),
            appBuild = payload.optString("appBuild"),
            registeredAt = payload.optString("registeredAt"),
            lastSeenAt = payload.optStringOrNull("lastSeenAt"),
            revokedAt = payload.optStringOrNull("revokedAt"),
            license = payload.optJSONObject("license")?.let { license ->
                ZunoLicenseInfo(
                    licenseId = license.optStringOrNull("licenseId"),
                    type = license.optString("type"),
                    status = license.optString("status"),
                    planName = license.optString("planName"),
                    planId = license.optString("planId"),
                    startsAt = license.optString("startsAt"),
                    accessUntil = license.optString("accessUntil"),
                    remainingSeconds = license.optLong("remainingSeconds")
                )
            }
        )

    /**
     * Maps a Kotlin null to JSONObject.NULL so the key stays in the output.
     */
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
        put(name, value ?: JSONObject.NULL)

    /**
     * Lets load clear and return null inside a single elvis expression.
     */
    private fun clearAndReturnNull(context: Context): ZunoCachedDevices? {
        clear(context)
        return null
    }
}
