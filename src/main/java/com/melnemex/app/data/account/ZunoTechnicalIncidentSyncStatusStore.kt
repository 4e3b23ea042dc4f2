/*
 * Keeps only the most recent incident sync status in private shared preferences. record serializes
 * it to JSON under one key and overwrites any earlier entry. load parses it back into a
 * TechnicalIncidentSyncStatus.
 */
package com.melnemex.app.data.account

import android.content.Context
import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

object ZunoTechnicalIncidentSyncStatusStore {
    private const val PREFS = "zuno_technical_incident_sync_status"
    private const val KEY_STATUS = "status"

    fun record(
        context: Context,
        event: String,
        source: String,
        reason: String = "",
        count: Int = 0
    ) {
        // Exceptions are swallowed, so recording never fails the caller. Strings are cut to length
        // (a 60-character event keeps its first 48), and a negative count is stored as 0.
        runCatching {
            val payload = JSONObject()
                .put("event", event.take(48))
                .put("source", source.take(48))
                .put("reason", reason.take(96))
                .put("count", count.coerceAtLeast(0))
                .put("recordedAt", System.currentTimeMillis())
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_STATUS, payload.toString())
                .apply()
        }
    }

    /**
     * Returns null when nothing was recorded or when the stored text is not valid JSON. Missing
     * fields fall back to their defaults.
     */
    fun load(context: Context): TechnicalIncidentSyncStatus? = runCatching {
        val payload = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_STATUS, null)
            ?.let(::JSONObject)
            ?: return null
        TechnicalIncidentSyncStatus(
            event = payload.optString("event", "unknown"),
            source = payload.optString("source", "unknown"),
            reason = payload.optString("reason", ""),
            count = payload.optInt("count", 0).coerceAtLeast(0),
            recordedAt = payload.optLong("recordedAt", 0L)
        )
    }.getOrNull()
}
