/*
 * Keeps up to 100 played videos as one JSON array string in private shared preferences. Every
 * public method is synchronized on the object and rereads the stored list through getHistory,
 * which drops entries without an id, sorts them by lastPlayedAt with the newest first and falls
 * back to an empty list on any parse failure. upsert puts an item at the front and keeps one entry
 * per id, while updatePosition only rewrites progress on an entry that already exists. Writes go
 * through apply, so the disk write happens asynchronously after the in-memory update.
 */
package com.melnemex.app.data

import android.content.Context

import kotlin.ranges.coerceAtLeast

import org.json.JSONArray
import org.json.JSONObject

object MelneMexPlaybackHistory {
    private const val PREFERENCES_NAME = "project_player_playback_history"
    private const val KEY_HISTORY = "playback_history"
    private const val MAX_ITEMS = 100

    @Synchronized
    fun getHistory(context: Context): List<PlaybackHistoryItem> {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        val raw = preferences.getString(KEY_HISTORY, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            val output = mutableListOf<PlaybackHistoryItem>()
            for (index in 0 until array.length()) {
                // Array elements that are not JSON objects are skipped by the optJSONObject null,
                // and entries with a blank id are skipped by parseItem.
                parseItem(array.optJSONObject(index) ?: continue)?.let(output::add)
            }
            // Sorting happens before the cap, so if more than 100 entries were stored, only the
            // 100 most recently played survive each read.
            output.sortedByDescending { it.lastPlayedAt }.take(MAX_ITEMS)
        } catch (_: Exception) {
            // Malformed stored JSON reads as an empty history, and the next write then replaces
            // the stored string with only the new data.
            emptyList()
        }
    }

    @Synchronized
    fun upsert(context: Context, item: PlaybackHistoryItem): List<PlaybackHistoryItem> {
        // A blank id writes nothing and just returns the current history.
        if (item.videoId.isBlank()) return getHistory(context)
        // Text fields are trimmed and negative times are floored to 0. lastPlayedAt is kept as the
        // caller passed it, so an old timestamp lets later reads sort the item below newer ones
        // even though it is saved first.
        val normalizedItem = item.copy(
            videoId = item.videoId.trim(),
            title = item.title.trim(),
            artist = item.artist.trim(),
            thumbnailUrl = item.thumbnailUrl.trim(),
            videoUrl = item.videoUrl.trim(),
            durationMs = item.durationMs.coerceAtLeast(0L),
            positionMs = item.positionMs.coerceAtLeast(0L),
        )
        // The new item goes first and any older entry with the same id is dropped; for example,
        // history [B, A] with A upserted becomes [A, B].
        val updated = mutableListOf(normalizedItem)
        getHistory(context).forEach { existing ->
            if (existing.videoId != normalizedItem.videoId) {
                updated.add(existing)
            }
        }
        val limitedHistory = updated.take(MAX_ITEMS)
        saveHistory(context, limitedHistory)
        return limitedHistory
    }

    @Synchronized
    fun updatePosition(
        context: Context,
        videoId: String,
        positionMs: Long,
        durationMs: Long,
    ): List<PlaybackHistoryItem> {
        val normalizedVideoId = videoId.trim()
        if (normalizedVideoId.isEmpty()) return getHistory(context)
        val existingHistory = getHistory(context)
        var hasMatch = false
        // Stamping lastPlayedAt with the current time makes the re-sort move the matched entry to
        // the front.
        val updated = existingHistory.map { item ->
            if (item.videoId == normalizedVideoId) {
                hasMatch = true
                item.copy(
                    positionMs = positionMs.coerceAtLeast(0L),
                    durationMs = durationMs.coerceAtLeast(0L),
                    lastPlayedAt = System.currentTimeMillis(),
                )
            } else {
                item
            }
        }.sortedByDescending { it.lastPlayedAt }.take(MAX_ITEMS)
        // When no entry has this id, nothing is saved and the unread-modified list is returned, so
        // this method never creates entries.
        if (!hasMatch) return existingHistory
        saveHistory(context, updated)
        return updated
    }

    @Synchronized
    fun getItem(context: Context, videoId: String): PlaybackHistoryItem? {
        val normalizedVideoId = videoId.trim()
        if (normalizedVideoId.isEmpty()) return null
        return getHistory(context).firstOrNull { it.videoId == normalizedVideoId }
    }

    @Synchronized
    fun remove(context: Context, videoId: String): List<PlaybackHistoryItem> {
        val normalizedVideoId = videoId.trim()
        if (normalizedVideoId.isEmpty()) return getHistory(context)
        // The filtered list is saved even when no entry matched, which rewrites the same content.
        val updated = getHistory(context).filterNot { it.videoId == normalizedVideoId }
        saveHistory(context, updated)
        return updated
    }

    @Synchronized
    fun clearHistory(context: Context) {
        // Removing the key makes getHistory take its null branch and return an empty list.
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        ).edit().remove(KEY_HISTORY).apply()
    }

    private fun saveHistory(context: Context, history: List<PlaybackHistoryItem>) {
        val array = JSONArray()
        history.take(MAX_ITEMS).forEach { item ->
            array.put(itemToJson(item))
        }
        context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        ).edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    private fun itemToJson(item: PlaybackHistoryItem): JSONObject {
        return JSONObject()
            .put("videoId", item.videoId)
            .put("title", item.title)
            .put("artist", item.artist)
            .put("thumbnailUrl", item.thumbnailUrl)
            .put("videoUrl", item.videoUrl)
            .put("durationMs", item.durationMs)
            .put("positionMs", item.positionMs)
            .put("lastPlayedAt", item.lastPlayedAt)
    }

    /**
     * Missing text fields come back as empty strings and missing numbers as 0, and lastPlayedAt is
     * not floored.
     */
    private fun parseItem(jsonObject: JSONObject): PlaybackHistoryItem? {
        val videoId = jsonObject.optString("videoId").trim()
        if (videoId.isEmpty()) return null
        return PlaybackHistoryItem(
            videoId = videoId,
            title = jsonObject.optString("title"),
            artist = jsonObject.optString("artist"),
            thumbnailUrl = jsonObject.optString("thumbnailUrl"),
            videoUrl = jsonObject.optString("videoUrl"),
            durationMs = jsonObject.optLong("durationMs", 0L).coerceAtLeast(0L),
            positionMs = jsonObject.optLong("positionMs", 0L).coerceAtLeast(0L),
            lastPlayedAt = jsonObject.optLong("lastPlayedAt", 0L),
        )
    }
}
