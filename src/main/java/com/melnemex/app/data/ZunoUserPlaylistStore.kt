/*
 * Persists user playlists as JSON arrays in a private SharedPreferences file, under three kinds of
 * slot: a global cache with no owner, one key per user id, and a one-time snapshot of the global
 * cache kept under a separate unowned key. Each public method reads the stored array, decodes it
 * into ZunoUserPlaylist values, builds a changed list, and writes the whole array back with
 * apply(). The user-scoped methods call migrateUnownedCache first, so the snapshot is taken before
 * any per-user write. The global create, rename, delete and item methods read through
 * getPlaylists(context) and write through savePlaylists, which touch only the global key.
 */
package com.melnemex.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ZunoUserPlaylistStore {

    private const val PREFERENCES_NAME = "zuno_user_playlists"
    private const val KEY_PLAYLISTS = "playlists"
    /**
     * Prefix for per-user keys; userKey appends the trimmed user id to it.
     */
    private const val KEY_USER_PREFIX = "playlists_user_v1_"
    /**
     * Holds the copy of the global cache that migrateUnownedCache makes once.
     */
    private const val KEY_UNOWNED_PLAYLISTS = "playlists_unowned_v1"
    /**
     * Records the last user id passed to the user-scoped replacePlaylists; clear removes it.
     */
    private const val KEY_ACTIVE_OWNER = "active_owner_user_id"
    /**
     * Flag that makes migrateUnownedCache a no-op after its first run.
     */
    private const val KEY_LEGACY_MIGRATED = "legacy_cache_migrated_v1"

    // Guarda la lista en el cache global (sin propietario).
    @Synchronized
    fun replacePlaylists(
        context: Context,
        playlists: List<ZunoUserPlaylist>,
    ) {
        // Writes only the global key and skips migrateUnownedCache, so it overwrites the cache
        // without touching any user slot.
        savePlaylists(context, playlists)
    }

    /**
     * Replaces one user's whole list and marks that user as the active owner.
     */
    @Synchronized
    fun replacePlaylists(
        context: Context,
        userId: String,
        playlists: List<ZunoUserPlaylist>,
    ) {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        // Migration runs before the write so the global cache is snapshotted into the unowned key
        // first.
        migrateUnownedCache(preferences)
        // Both puts go into one editor, so the user's list and the owner marker are committed
        // together.
        preferences.edit()
            .putString(userKey(userId), playlistsToJson(playlists).toString())
            .putString(KEY_ACTIVE_OWNER, userId)
            .apply()
    }

    @Synchronized
    fun getPlaylists(
        context: Context,
        userId: String,
    ): List<ZunoUserPlaylist> {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        // Returns an empty list when the user has never been stored or the stored JSON fails to
        // parse.
        migrateUnownedCache(preferences)
        return readPlaylists(preferences, userKey(userId))
    }

    @Synchronized
    fun getUnownedPlaylists(context: Context): List<ZunoUserPlaylist> {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        // Reads the snapshot made by migration; it stays empty if the global cache was blank when
        // the migration ran.
        migrateUnownedCache(preferences)
        return readPlaylists(preferences, KEY_UNOWNED_PLAYLISTS)
    }

    @Synchronized
    fun clear(context: Context) {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        migrateUnownedCache(preferences)
        // Removes the global cache and the owner marker; per-user keys, the unowned snapshot and
        // the migration flag remain.
        preferences.edit()
            .remove(KEY_PLAYLISTS)
            .remove(KEY_ACTIVE_OWNER)
            .apply()
    }

    @Synchronized
    fun getPlaylists(context: Context): List<ZunoUserPlaylist> {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        migrateUnownedCache(preferences)
        // Reads the global, ownerless list that the create, rename, delete and item methods below
        // all operate on.
        return readPlaylists(preferences, KEY_PLAYLISTS)
    }

    @Synchronized
    fun createPlaylist(context: Context, name: String): ZunoUserPlaylist? {
        val normalizedName = name.trim()
        // A blank or whitespace-only name yields null and stores nothing.
        if (normalizedName.isEmpty()) return null

        val now = System.currentTimeMillis()
        val id = UUID.randomUUID().toString()
        // legacyId is set to the same random UUID as id, and a new playlist is always marked
        // LOCAL.
        val playlist = ZunoUserPlaylist(
            id = id,
            name = normalizedName,
            createdAt = now,
            updatedAt = now,
            items = emptyList(),
            legacyId = id,
            origin = ZunoUserPlaylistOrigin.LOCAL,
        )
        // Prepending places the newest playlist first in the global list.
        savePlaylists(
            context = context,
            playlists = listOf(playlist) + getPlaylists(context),
        )
        return playlist
    }

    @Synchronized
    fun renamePlaylist(context: Context, playlistId: String, newName: String): Boolean {
        val normalizedPlaylistId = playlistId.trim()
        val normalizedName = newName.trim()
        if (normalizedPlaylistId.isEmpty() || normalizedName.isEmpty()) return false

        val playlists = getPlaylists(context)
        // An unknown id returns false before any write happens.
        if (playlists.none { it.id == normalizedPlaylistId }) return false

        val now = System.currentTimeMillis()
        savePlaylists(
            context = context,
            playlists = playlists.map { playlist ->
                if (playlist.id == normalizedPlaylistId) {
                    playlist.copy(
                        name = normalizedName,
                        updatedAt = now,
                    )
                } else {
                    playlist
                }
            },
        )
        return true
    }


    @Synchronized
    fun renamePlaylist(
        context: Context,
        userId: String,
        playlistId: String,
        newName: String,
    ): Boolean {
        // All three inputs are trimmed, and any that is blank after trimming makes the call return
        // false.
        val normalizedUserId = userId.trim()
        val normalizedPlaylistId = playlistId.trim()
        val normalizedName = newName.trim()
        if (
            normalizedUserId.isEmpty() ||
            normalizedPlaylistId.isEmpty() ||
            normalizedName.isEmpty()
        ) return false

        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        migrateUnownedCache(preferences)
        // Works on the user's own key, never the global cache.
        val playlists = readPlaylists(preferences, userKey(normalizedUserId))
        if (playlists.none { it.id == normalizedPlaylistId }) return false

        // Only the matching playlist gets a new updatedAt; the others keep their values.
        val updatedPlaylists = playlists.map { playlist ->
            if (playlist.id == normalizedPlaylistId) {
                playlist.copy(
                    name = normalizedName,
                    updatedAt = System.currentTimeMillis(),
                )
            } else {
                playlist
            }
        }
        preferences.edit().putString(
            userKey(normalizedUserId),
            playlistsToJson(updatedPlaylists).toString(),
        ).apply()
        return true
    }

    @Synchronized
    fun deletePlaylist(context: Context, playlistId: String): Boolean {
        val normalizedPlaylistId = playlistId.trim()
        if (normalizedPlaylistId.isEmpty()) return false

        val playlists = getPlaylists(context)
        val updatedPlaylists = playlists.filterNot { it.id == normalizedPlaylistId }
        // An unchanged size means no playlist had that id, so nothing is written and false is
        // returned.
        if (updatedPlaylists.size == playlists.size) return false

        savePlaylists(context, updatedPlaylists)
        return true
    }


    @Synchronized
    fun deletePlaylist(
        context: Context,
        userId: String,
        playlistId: String,
    ): Boolean {
        val normalizedUserId = userId.trim()
        val normalizedPlaylistId = playlistId.trim()
        if (normalizedUserId.isEmpty() || normalizedPlaylistId.isEmpty()) return false

        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        migrateUnownedCache(preferences)
        val playlists = readPlaylists(preferences, userKey(normalizedUserId))
        // The existence check lets the method return false without writing when the id is absent.
        if (playlists.none { it.id == normalizedPlaylistId }) return false

        val updatedPlaylists = playlists.filterNot { it.id == normalizedPlaylistId }
        preferences.edit().putString(
            userKey(normalizedUserId),
            playlistsToJson(updatedPlaylists).toString(),
        ).apply()
        return true
    }

    @Synchronized
    fun getPlaylist(context: Context, playlistId: String): ZunoUserPlaylist? {
        val normalizedPlaylistId = playlistId.trim()
        if (normalizedPlaylistId.isEmpty()) return null
        // Looks only in the global list; per-user lists are not searched.
        return getPlaylists(context).firstOrNull { it.id == normalizedPlaylistId }
    }

    @Synchronized
    fun isItemInPlaylist(context: Context, playlistId: String, videoId: String): Boolean {
        val normalizedPlaylistId = playlistId.trim()
        val normalizedVideoId = videoId.trim()
        if (normalizedPlaylistId.isEmpty() || normalizedVideoId.isEmpty()) return false

        // An unknown playlist gives null, orEmpty turns that into no items, and the result is
        // false.
        return getPlaylist(
            context = context,
            playlistId = normalizedPlaylistId,
        )?.items.orEmpty().any { it.videoId == normalizedVideoId }
    }

    @Synchronized
    fun addItemToPlaylist(
        context: Context,
        playlistId: String,
        item: PlaybackHistoryItem,
    ): Boolean {
        val normalizedPlaylistId = playlistId.trim()
        val normalizedVideoId = item.videoId.trim()
        if (normalizedPlaylistId.isEmpty() || normalizedVideoId.isEmpty()) return false

        val playlists = getPlaylists(context)
        val targetPlaylist = playlists.firstOrNull { it.id == normalizedPlaylistId } ?: return false
        // If the video is already present, this returns true without writing, so adding the same
        // video twice keeps one entry.
        if (targetPlaylist.items.any { it.videoId == normalizedVideoId }) return true

        // Stored entries have their text fields trimmed and their playback progress cleared; for
        // example, durationMs of -5 is stored as 0, and positionMs and lastPlayedAt become 0.
        val storedItem = item.copy(
            videoId = normalizedVideoId,
            title = item.title.trim(),
            artist = item.artist.trim(),
            thumbnailUrl = item.thumbnailUrl.trim(),
            videoUrl = item.videoUrl.trim(),
            durationMs = item.durationMs.coerceAtLeast(0L),
            positionMs = 0L,
            lastPlayedAt = 0L,
        )
        val now = System.currentTimeMillis()
        savePlaylists(
            context = context,
            playlists = playlists.map { playlist ->
                if (playlist.id == normalizedPlaylistId) {
                    // The new item is appended, so items keep their insertion order.
                    playlist.copy(
                        updatedAt = now,
                        items = playlist.items + storedItem,
                    )
                } else {
                    playlist
                }
            },
        )
        return true
    }

    @Synchronized
    fun removeItemFromPlaylist(
        context: Context,
        playlistId: String,
        videoId: String,
    ): Boolean {
        val normalizedPlaylistId = playlistId.trim()
        val normalizedVideoId = videoId.trim()
        if (normalizedPlaylistId.isEmpty() || normalizedVideoId.isEmpty()) return false

        val playlists = getPlaylists(context)
        val targetPlaylist = playlists.firstOrNull { it.id == normalizedPlaylistId } ?: return false
        // Returns false when the playlist exists but does not contain the video.
        if (targetPlaylist.items.none { it.videoId == normalizedVideoId }) return false

        val now = System.currentTimeMillis()
        savePlaylists(
            context = context,
            playlists = playlists.map { playlist ->
                if (playlist.id == normalizedPlaylistId) {
                    playlist.copy(
                        updatedAt = now,
                        items = playlist.items.filterNot { it.videoId == normalizedVideoId },
                    )
                } else {
                    playlist
                }
            },
        )
        return true
    }

    /**
     * Writes only the global key and does not run migration.
     */
    private fun savePlaylists(
        context: Context,
        playlists: List<ZunoUserPlaylist>,
    ) {
        val preferences = context.applicationContext.getSharedPreferences(
            PREFERENCES_NAME,
            Context.MODE_PRIVATE,
        )
        preferences.edit()
            .putString(KEY_PLAYLISTS, playlistsToJson(playlists).toString())
            .apply()
    }

    private fun playlistsToJson(playlists: List<ZunoUserPlaylist>): JSONArray =
        JSONArray().apply {
            playlists.forEach { playlist ->
                put(playlist.toJson())
            }
        }

    /**
     * The id is trimmed, so " abc " and "abc" map to the same key, "playlists_user_v1_abc".
     */
    private fun userKey(userId: String): String =
        KEY_USER_PREFIX + userId.trim()

    // Copia una sola vez el cache global a la clave sin propietario.
    private fun migrateUnownedCache(preferences: SharedPreferences) {
        // Once the flag is true, later calls return immediately and never copy again.
        if (preferences.getBoolean(KEY_LEGACY_MIGRATED, false)) return

        val legacyJson = preferences.getString(KEY_PLAYLISTS, null)
        val editor = preferences.edit()
        // The copy happens only when the global cache has content and the unowned key is still
        // blank, so an existing snapshot is never overwritten.
        if (
            !legacyJson.isNullOrBlank() &&
            preferences.getString(KEY_UNOWNED_PLAYLISTS, null).isNullOrBlank()
        ) {
            editor.putString(KEY_UNOWNED_PLAYLISTS, legacyJson)
        }
        // The flag is set even when nothing was copied, so an empty global cache at the first call
        // means no snapshot is ever taken.
        editor.putBoolean(KEY_LEGACY_MIGRATED, true).apply()
    }

    private fun readPlaylists(
        preferences: SharedPreferences,
        key: String,
    ): List<ZunoUserPlaylist> {
        // A missing key gives an empty list.
        val rawJson = preferences.getString(key, null) ?: return emptyList()
        return try {
            // Malformed JSON is caught and read as an empty list; invalid entries inside a valid
            // array are skipped one by one.
            JSONArray(rawJson).mapObjects { it.toZunoUserPlaylistOrNull() }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun ZunoUserPlaylist.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("legacyId", legacyId)
            .put("origin", origin.name)
            .put("name", name)
            .put("createdAt", createdAt)
            .put("updatedAt", updatedAt)
            .put(
                "items",
                JSONArray().apply {
                    items.forEach { item -> put(item.toJson()) }
                },
            )

    /**
     * Decodes one stored playlist and returns null when it cannot be used.
     */
    private fun JSONObject.toZunoUserPlaylistOrNull(): ZunoUserPlaylist? {
        val id = optString("id").trim()
        val name = optString("name").trim()
        // A playlist with a blank id or name is dropped from the result.
        if (id.isEmpty() || name.isEmpty()) return null

        val createdAt = optLong("createdAt", 0L)
        val updatedAt = optLong("updatedAt", 0L)
        val legacyId = optString("legacyId").trim().takeIf { it.isNotEmpty() }
        // Matching ignores case and surrounding spaces, so " remote " decodes to REMOTE.
        val storedOrigin = optString("origin").trim().uppercase()
        val origin = when (storedOrigin) {
            ZunoUserPlaylistOrigin.LOCAL.name -> ZunoUserPlaylistOrigin.LOCAL
            ZunoUserPlaylistOrigin.REMOTE.name -> ZunoUserPlaylistOrigin.REMOTE
            // Sin origen guardado: si tiene timestamps se trata como LOCAL.
            else -> if (createdAt > 0L || updatedAt > 0L) {
                // For example, with no origin, createdAt 0 and updatedAt 5, the playlist is LOCAL;
                // when both timestamps are 0 it is UNKNOWN.
                ZunoUserPlaylistOrigin.LOCAL
            } else {
                ZunoUserPlaylistOrigin.UNKNOWN
            }
        }
        // A missing items array becomes an empty list.
        val items = optJSONArray("items").mapObjects { it.toPlaybackHistoryItemOrNull() }
        return ZunoUserPlaylist(
            id = id,
            name = name,
            createdAt = createdAt,
            updatedAt = updatedAt,
            items = items,
            legacyId = legacyId,
            origin = origin,
        )
    }

    /**
     * Encodes every field of the item, including the progress fields that addItemToPlaylist sets
     * to 0.
     */
    private fun PlaybackHistoryItem.toJson(): JSONObject =
        JSONObject()
            .put("videoId", videoId)
            .put("title", title)
            .put("artist", artist)
            .put("thumbnailUrl", thumbnailUrl)
            .put("videoUrl", videoUrl)
            .put("durationMs", durationMs)
            .put("positionMs", positionMs)
            .put("lastPlayedAt", lastPlayedAt)

    private fun JSONObject.toPlaybackHistoryItemOrNull(): PlaybackHistoryItem? {
        val videoId = optString("videoId").trim()
        // An item without a videoId is skipped.
        if (videoId.isEmpty()) return null

        // Negative durations and positions are clamped to 0 on read, while lastPlayedAt is kept as
        // stored.
        return PlaybackHistoryItem(
            videoId = videoId,
            title = optString("title").trim(),
            artist = optString("artist").trim(),
            thumbnailUrl = optString("thumbnailUrl").trim(),
            videoUrl = optString("videoUrl").trim(),
            durationMs = optLong("durationMs", 0L).coerceAtLeast(0L),
            positionMs = optLong("positionMs", 0L).coerceAtLeast(0L),
            lastPlayedAt = optLong("lastPlayedAt", 0L),
        )
    }

    /**
     * Accepts a null array, so a missing nested array decodes to an empty list.
     */
    private inline fun <T> JSONArray?.mapObjects(transform: (JSONObject) -> T?): List<T> {
        if (this == null) return emptyList()
        val values = mutableListOf<T>()
        for (index in 0 until length()) {
            // Non-object elements, such as numbers or nulls, and objects the transform rejects are
            // skipped; for example, [{valid}, 3, {no id}] yields one value.
            val value = optJSONObject(index)?.let(transform) ?: continue
            values.add(value)
        }
        return values
    }
}
