/*
 * Checks ZunoUserPlaylistStore on Robolectric's SharedPreferences. It covers the rules of the
 * global list (trimmed names, no duplicate videos, reset playback numbers, false when nothing
 * matches) and the per-user lists. Those per-user lists sit beside a one-time unowned copy of the
 * older global cache.
 */
package com.melnemex.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZunoUserPlaylistStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Each item has a padded title and nonzero last three numbers (-5, 42_000, 99), so the test
     * can see what the store trims and what it resets.
     */
    private fun item(id: String) = PlaybackHistoryItem(id, " Title ", "Artist", "https://t/$id", "https://v/$id", -5, 42_000, 99)

    @Test
    fun localPlaylistRules() {
        // A name that is blank after trimming creates nothing and returns null.
        assertNull(ZunoUserPlaylistStore.createPlaylist(context, "   "))
        val playlist = ZunoUserPlaylistStore.createPlaylist(context, "  Favoritas ")!!
        assertEquals("Favoritas", playlist.name)
        assertEquals(ZunoUserPlaylistOrigin.LOCAL, playlist.origin)
        // A playlist created locally takes its own id as its legacyId.
        assertEquals(playlist.id, playlist.legacyId)

        assertTrue(ZunoUserPlaylistStore.addItemToPlaylist(context, playlist.id, item("v1")))
        // Adding the same video again still returns true but stores no second copy, so the items
        // stay v1, v2.
        assertTrue(ZunoUserPlaylistStore.addItemToPlaylist(context, playlist.id, item("v1")))
        assertTrue(ZunoUserPlaylistStore.addItemToPlaylist(context, playlist.id, item("v2")))
        val stored = ZunoUserPlaylistStore.getPlaylist(context, playlist.id)!!
        assertEquals(listOf("v1", "v2"), stored.items.map { it.videoId })
        assertEquals(listOf("Title", "Title"), stored.items.map { it.title })
        // Titles are trimmed, and all three playback numbers come back as 0 instead of the values
        // from history.
        assertEquals(listOf(0L, 0L, 0L), listOf(stored.items[0].durationMs, stored.items[0].positionMs, stored.items[0].lastPlayedAt))

        // Remove, rename and delete return false when no id matched, so callers can tell a missing
        // id from a change.
        assertFalse(ZunoUserPlaylistStore.removeItemFromPlaylist(context, playlist.id, "missing"))
        assertTrue(ZunoUserPlaylistStore.removeItemFromPlaylist(context, playlist.id, "v1"))
        assertFalse(ZunoUserPlaylistStore.isItemInPlaylist(context, playlist.id, "v1"))
        assertFalse(ZunoUserPlaylistStore.renamePlaylist(context, "unknown", "X"))
        assertTrue(ZunoUserPlaylistStore.renamePlaylist(context, playlist.id, " Nuevas "))
        assertEquals("Nuevas", ZunoUserPlaylistStore.getPlaylist(context, playlist.id)!!.name)
        assertTrue(ZunoUserPlaylistStore.deletePlaylist(context, playlist.id))
        assertFalse(ZunoUserPlaylistStore.deletePlaylist(context, playlist.id))
    }

    @Test
    fun userListsAreSeparateAndTheOldGlobalCacheMovesToUnownedOnce() {
        // What an older version kept in its one global list.
        context.getSharedPreferences("zuno_user_playlists", Context.MODE_PRIVATE).edit()
            .putString("playlists", "[{\"id\":\"old1\",\"name\":\"Antes\",\"createdAt\":1}]").commit()
        val remote = ZunoUserPlaylist("p1", "Remota", 1, 1, emptyList(), null, ZunoUserPlaylistOrigin.REMOTE)
        // The first per-user write. The seeded global JSON is expected to turn up once in the
        // unowned lists with LOCAL origin.
        ZunoUserPlaylistStore.replacePlaylists(context, "u1", listOf(remote))
        // The user id is trimmed, so " u1 " reads u1's lists, while u2 has none.
        assertEquals(listOf("p1"), ZunoUserPlaylistStore.getPlaylists(context, " u1 ").map { it.id })
        assertEquals(emptyList<ZunoUserPlaylist>(), ZunoUserPlaylistStore.getPlaylists(context, "u2"))
        val unowned = ZunoUserPlaylistStore.getUnownedPlaylists(context)
        assertEquals(listOf("old1" to ZunoUserPlaylistOrigin.LOCAL), unowned.map { it.id to it.origin })
        // The u2 rename cannot reach p1, which belongs to u1, while the delete with the owning
        // user succeeds.
        assertFalse(ZunoUserPlaylistStore.renamePlaylist(context, "u2", "p1", "X"))
        assertTrue(ZunoUserPlaylistStore.deletePlaylist(context, "u1", "p1"))
        // Later global writes never reach the unowned copy.
        ZunoUserPlaylistStore.createPlaylist(context, "Después")
        assertEquals(unowned, ZunoUserPlaylistStore.getUnownedPlaylists(context))
    }
}
