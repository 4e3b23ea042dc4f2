/*
 * Caches one user's entitlement response as an encrypted JSON snapshot in a private
 * SharedPreferences file, following the same steps as ZunoDeviceLicenseCacheStore. save flattens
 * the response and its subscription summary into JSON, encrypts the text through
 * ZunoSessionStore.encryptMetadata and stores the ciphertext and IV pair, overwriting any earlier
 * user's entry. load decrypts, compares the stored userId with the caller's and rebuilds the
 * response. A user mismatch, a missing IV or any decryption or parsing failure wipes the store and
 * returns null.
 */
package com.melnemex.app.data.account

import android.content.Context
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.remote.ZunoSubscriptionSummary
import com.melnemex.app.data.remote.optStringOrNull
import org.json.JSONObject

internal object ZunoEntitlementCacheStore {
    private const val PREFERENCES_NAME = "zuno_entitlement_cache"
    private const val CIPHERTEXT = "ciphertext"
    private const val IV = "iv"

    fun save(
        context: Context,
        userId: String,
        response: ZunoEntitlementResponse,
        fetchedAt: Long = System.currentTimeMillis()
    ) {
        // allowed is written with plain put; the nullable fields use putNullable so their keys
        // survive as JSON null.
        val payload = JSONObject()
            .put("userId", userId)
            .put("fetchedAt", fetchedAt)
            .put("allowed", response.allowed)
            .putNullable("type", response.type)
            .putNullable("entitlementId", response.entitlementId)
            .putNullable("startsAt", response.startsAt)
            .putNullable("expiresAt", response.expiresAt)
            .putNullable("reason", response.reason)
            .put("subscriptionSummary", summaryJson(response.subscriptionSummary))
        // first goes under CIPHERTEXT and second under IV, matching the argument order of
        // decryptMetadata in load.
        val encrypted = ZunoSessionStore.encryptMetadata(payload.toString())
        // One edit with commit writes both keys synchronously, so a following load reads them.
        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(CIPHERTEXT, encrypted.first)
            .putString(IV, encrypted.second)
            .commit()
    }

    fun load(context: Context, userId: String): ZunoEntitlementResponse? {
        val preferences = context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // Nothing cached: return null and leave the store alone.
        val ciphertext = preferences.getString(CIPHERTEXT, null) ?: return null
        // An IV-less entry cannot be decrypted, so it is cleared.
        val iv = preferences.getString(IV, null) ?: return clearAndReturnNull(context)
        // Decryption and parsing errors fall through to getOrElse, which clears the store.
        return runCatching {
            val payload = JSONObject(ZunoSessionStore.decryptMetadata(ciphertext, iv))
            // Cached data belongs to a different user; discard it.
            if (payload.optString("userId") != userId) {
                clear(context)
                // Non-local return from load through the inline runCatching; getOrElse is skipped.
                return null
            }
            // A missing summary parses as an empty object, so hasPaidPlan becomes false and
            // remainingSeconds 0 instead of failing.
            val summary = payload.optJSONObject("subscriptionSummary") ?: JSONObject()
            ZunoEntitlementResponse(
                allowed = payload.optBoolean("allowed"),
                type = payload.optStringOrNull("type"),
                entitlementId = payload.optStringOrNull("entitlementId"),
                startsAt = payload.optStringOrNull("startsAt"),
                expiresAt = payload.optStringOrNull("expiresAt"),
                reason = payload.optStringOrNull("reason"),
                subscriptionSummary = ZunoSubscriptionSummary(
                    hasPaidPlan = summary.optBoolean("hasPaidPlan"),
                    planId = summary.optStringOrNull("planId"),
                    planCode = summary.optStringOrNull("planCode"),
                    planName = summary.optStringOrNull("planName"),
                    purchasedDurationDays = summary.takeIf { it.has("purchasedDurationDays") && !it.isNull("purchasedDurationDays") }
                        ?.optInt("purchasedDurationDays"),
                    startsAt = summary.optStringOrNull("startsAt"),
                    expiresAt = summary.optStringOrNull("expiresAt"),
                    accessUntil = summary.optStringOrNull("accessUntil"),
                    remainingSeconds = summary.optLong("remainingSeconds")
                )
            )
        }.getOrElse {
            // Any failure leaves no stale snapshot behind.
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

    private fun clearAndReturnNull(context: Context): ZunoEntitlementResponse? {
        clear(context)
        return null
    }

    /**
     * Only hasPaidPlan and remainingSeconds use plain put; purchasedDurationDays, an Int that may
     * be null, goes through putNullable so load can tell null apart from 0.
     */
    private fun summaryJson(summary: ZunoSubscriptionSummary): JSONObject =
        JSONObject()
            .put("hasPaidPlan", summary.hasPaidPlan)
            .putNullable("planId", summary.planId)
            .putNullable("planCode", summary.planCode)
            .putNullable("planName", summary.planName)
            .putNullable("purchasedDurationDays", summary.purchasedDurationDays)
            .putNullable("startsAt", summary.startsAt)
            .putNullable("expiresAt", summary.expiresAt)
            .putNullable("accessUntil", summary.accessUntil)
            .put("remainingSeconds", summary.remainingSeconds)

    /**
     * Writes JSONObject.NULL for a Kotlin null so the key is kept.
     */
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
        put(name, value ?: JSONObject.NULL)
}
