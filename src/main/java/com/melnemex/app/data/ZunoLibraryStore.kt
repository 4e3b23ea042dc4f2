/*
 * Keeps liked and saved lists of PlaybackHistoryItem as JSON arrays in one private
 * SharedPreferences file, deduplicated by videoId and capped at MAX_ITEMS. The overloads without a
 * user write shared keys, while the userId overloads write keys prefixed per user and record that
 * user as the active owner. Before any user-scoped access or clear, migrateUnownedCache copies the
 * shared lists once into separate keys, guarded by a flag. Toggles read the current list, clean
 * the item, rebuild the list and write it back. Each public method is synchronized on the object,
 * so these read-modify-write steps do not interleave between threads.
 */
package com.melnemex.app.data

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

object ZunoLibraryStore {
    private const val PREFERENCES_NAME = "zuno_library"
    private const val KEY_LIKED = "liked_items"
    private const val KEY_SAVED = "saved_items"
    private const val KEY_UNOWNED_LIKED = "liked_items_unowned_v1"
    private const val KEY_UNOWNED_SAVED = "saved_items_unowned_v1"
    private const val KEY_ACTIVE_OWNER = "active_owner_user_id"
    private const val KEY_LEGACY_MIGRATED = "legacy_cache_migrated_v1"
    private const val KEY_USER_PREFIX = "user_v1_"
    /**
     * The cap is applied when writing and again when reading, so oversized stored data is trimmed
     * on load.
     */
    private const val MAX_ITEMS = 500

    /**
     * distinctBy keeps the first occurrence, so [a, b, a] is stored as [a, b], and the cap applies
     * after deduplication.
     */
    @Synchronized
    fun replaceLiked(context: Context, items: List<PlaybackHistoryItem>) {
        saveItems(
            context = context,
            key = KEY_LIKED,
            items = items.distinctBy { it.videoId }.take(MAX_ITEMS)
        )
    }

    @Synchronized
    fun replaceLiked(context: Context, userId: String, items: List<PlaybackHistoryItem>) {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        // The one-time copy of the shared lists runs before this write, and before every other
        // user-scoped access.
        migrateUnownedCache(preferences)
        // Unlike the shared overload, this list is not deduplicated. itemsToJson only caps it, and
        // readItems drops later duplicates when the list is loaded.
        preferences.edit()
            .putString(userKey(userId, KEY_LIKED), itemsToJson(items).toString())
            .putString(KEY_ACTIVE_OWNER, userId)
            .apply()
    }

    @Synchronized
    fun replaceSaved(context: Context, items: List<PlaybackHistoryItem>) {
        saveItems(
            context = context,
            key = KEY_SAVED,
            items = items.distinctBy { it.videoId }.take(MAX_ITEMS)
        )
    }

    @Synchronized
    fun replaceSaved(context: Context, userId: String, items: List<PlaybackHistoryItem>) {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        migrateUnownedCache(preferences)
        preferences.edit()
            .putString(userKey(userId, KEY_SAVED), itemsToJson(items).toString())
            .putString(KEY_ACTIVE_OWNER, userId)
            .apply()
    }

    /**
     * Removes only the shared lists and the owner marker. Per-user keys, the migrated copies and
     * the migration flag remain.
     */
    @Synchronized
    fun clear(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        migrateUnownedCache(preferences)
        preferences
            .edit()
            .remove(KEY_LIKED)
            .remove(KEY_SAVED)
            .remove(KEY_ACTIVE_OWNER)
            .apply()
    }

    @Synchronized
    fun getLiked(context: Context): List<PlaybackHistoryItem> {
        return readItems(context, KEY_LIKED)
    }

    @Synchronized
    fun getLiked(context: Context, userId: String): List<PlaybackHistoryItem> {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        migrateUnownedCache(preferences)
        return readItems(context, userKey(userId, KEY_LIKED))
    }

    /**
     * A blank or whitespace-only id returns false without reading storage. Other ids are trimmed
     * before comparison.
     */
    @Synchronized
    fun isLiked(context: Context, videoId: String): Boolean {
        val normalizedId = videoId.trim()
        if (normalizedId.isEmpty()) {
            return false
        }

        return getLiked(context).any { it.videoId == normalizedId }
    }

    /**
     * Returns the new state, where true means the item is now liked. With a stored list [b, c],
     * toggling a gives [a, b, c] and returns true, while toggling b gives [c] and returns false.
     * An item whose id is blank after trimming returns false and writes nothing.
     */
    @Synchronized
    fun toggleLike(context: Context, item: PlaybackHistoryItem): Boolean {
        val safeItem = cleanItem(item) ?: return false
        val currentItems = getLiked(context)
        val liked = currentItems.any { it.videoId == safeItem.videoId }
        val nextItems = if (liked) {
            currentItems.filterNot { it.videoId == safeItem.videoId }
        } else {
            (listOf(safeItem) + currentItems.filterNot { it.videoId == safeItem.videoId })
                .take(MAX_ITEMS)
        }
        saveItems(context, KEY_LIKED, nextItems)
        return !liked
    }

    @Synchronized
    fun getSaved(context: Context): List<PlaybackHistoryItem> {
        return readItems(context, KEY_SAVED)
    }

    @Synchronized
    fun getSaved(context: Context, userId: String): List<PlaybackHistoryItem> {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        migrateUnownedCache(preferences)
        return readItems(context, userKey(userId, KEY_SAVED))
    }

    @Synchronized
    fun isSaved(context: Context, videoId: String): Boolean {
        val normalizedId = videoId.trim()
        if (normalizedId.isEmpty()) {
            return false
        }

        return getSaved(context).any { it.videoId == normalizedId }
    }

    /**
     * Same flow as toggleLike, applied to the saved list.
     */
    @Synchronized
    fun toggleSaved(context: Context, item: PlaybackHistoryItem): Boolean {
        val safeItem = cleanItem(item) ?: return false
        val currentItems = getSaved(context)
        val saved = currentItems.any { it.videoId == safeItem.videoId }
        val nextItems = if (saved) {
            currentItems.filterNot { it.videoId == safeItem.videoId }
        } else {
            (listOf(safeItem) + currentItems.filterNot { it.videoId == safeItem.videoId })
                .take(MAX_ITEMS)
        }
        saveItems(context, KEY_SAVED, nextItems)
        return !saved
    }

    /**
     * A missing key, JSON that fails to parse, non-object entries and entries with blank ids all
     * lead to fewer items or an empty list rather than an exception.
     */
    private fun readItems(context: Context, key: String): List<PlaybackHistoryItem> {
        val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val rawItems = preferences.getString(key, null) ?: return emptyList()

        return try {
            val array = JSONArray(rawItems)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index)?.let(::parseItem)
                    if (item != null) {
                        add(item)
                    }
                }
            }
                .distinctBy { it.videoId }
                .take(MAX_ITEMS)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the next read in this process already sees the new list.
     */
    private fun saveItems(context: Context, key: String, items: List<PlaybackHistoryItem>) {
        val array = itemsToJson(items)

        context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(key, array.toString())
            .apply()
    }

    private fun itemsToJson(items: List<PlaybackHistoryItem>): JSONArray {
        val array = JSONArray()
        items.take(MAX_ITEMS).forEach { array.put(itemToJson(it)) }
        return array
    }

    /**
     * For example, userId " u1 " with KEY_LIKED gives "user_v1_u1_liked_items", because the id is
     * trimmed.
     */
    private fun userKey(userId: String, key: String): String = KEY_USER_PREFIX + userId.trim() + "_" + key

    private fun migrateUnownedCache(preferences: SharedPreferences) {
        // The flag is set even when neither shared list exists, so the copy runs at most once for
        // this preferences file.
        if (preferences.getBoolean(KEY_LEGACY_MIGRATED, false)) {
            return
        }

        val editor = preferences.edit()
        preferences.getString(KEY_LIKED, null)?.let { editor.putString(KEY_UNOWNED_LIKED, it) }
        preferences.getString(KEY_SAVED, null)?.let { editor.putString(KEY_UNOWNED_SAVED, it) }
        editor.putBoolean(KEY_LEGACY_MIGRATED, true).apply()
    }

    /**
     * Trims every string, clamps negative durations and positions to zero, and stamps lastPlayedAt
     * with the current time. A blank id yields null, which callers treat as a no-op.
     */
    private fun cleanItem(item: PlaybackHistoryItem): PlaybackHistoryItem? {
        val videoId = item.videoId.trim()
        if (videoId.isEmpty()) {
            return null
        }

        return item.copy(
            videoId = videoId,
            title = item.title.trim(),
            artist = item.artist.trim(),
            thumbnailUrl = item.thumbnailUrl.trim(),
            videoUrl = item.videoUrl.trim(),
            durationMs = item.durationMs.coerceAtLeast(0L),
            positionMs = item.positionMs.coerceAtLeast(0L),
            lastPlayedAt = System.currentTimeMillis()
        )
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
     * Missing string fields become empty strings through optString, and negative durations and
     * positions are clamped to zero. Titles and other text fields are not trimmed here, and
     * lastPlayedAt is taken as stored.
     */
    private fun parseItem(json: JSONObject): PlaybackHistoryItem? {
        val videoId = json.optString("videoId").trim()
        if (videoId.isEmpty()) {
            return null
        }

        return PlaybackHistoryItem(
            videoId = videoId,
            title = json.optString("title"),
            artist = json.optString("artist"),
            thumbnailUrl = json.optString("thumbnailUrl"),
            videoUrl = json.optString("videoUrl"),
            durationMs = json.optLong("durationMs", 0L).coerceAtLeast(0L),
            positionMs = json.optLong("positionMs", 0L).coerceAtLeast(0L),
            lastPlayedAt = json.optLong("lastPlayedAt", 0L)
        )
    }
}
