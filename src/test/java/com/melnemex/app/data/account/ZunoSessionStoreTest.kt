/*
 * Saves a session with ZunoSessionStore and reads the raw SharedPreferences to check that neither
 * token appears in plain text. It then checks that the conditional save and the conditional clear
 * act only when the caller's session still equals the stored one, so a caller holding a superseded
 * session can neither overwrite nor erase a newer one.
 */
package com.melnemex.app.data.account

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZunoSessionStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun storedSessionIsEncryptedAndReplacedOnlyWhenStillCurrent() {
        ZunoSessionStore.saveSession(context, "u1", "s1", "d1", "access-1", "refresh-1", 900, 86_400)
        val first = ZunoSessionStore.loadSession(context)!!
        assertEquals(listOf("u1", "s1", "d1", "access-1", "refresh-1"),
            listOf(first.userId, first.sessionId, first.deviceId, first.accessToken, first.refreshToken))
        val raw = context.getSharedPreferences("zuno_session", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse("tokens are stored encrypted", raw.contains("access-1") || raw.contains("refresh-1"))

        // A copy that differs only in its access token counts as stale, so the save is refused and
        // the stored session stays equal to first.
        val stale = first.copy(accessToken = "older")
        assertFalse(ZunoSessionStore.saveSessionIfCurrent(context, stale, "access-x", "refresh-x", 900, 86_400))
        assertEquals(first, ZunoSessionStore.loadSession(context))

        assertTrue(ZunoSessionStore.saveSessionIfCurrent(context, first, "access-2", "refresh-2", 900, 86_400))
        val second = ZunoSessionStore.loadSession(context)!!
        assertEquals(listOf("u1", "s1", "d1", "access-2", "refresh-2"),
            listOf(second.userId, second.sessionId, second.deviceId, second.accessToken, second.refreshToken))

        // After the conditional save, first is stale as well, so clearing with it does nothing,
        // and only second clears the store.
        assertFalse(ZunoSessionStore.clearSessionIfCurrent(context, first))
        assertEquals(second, ZunoSessionStore.loadSession(context))
        assertTrue(ZunoSessionStore.clearSessionIfCurrent(context, second))
        assertNull(ZunoSessionStore.loadSession(context))
    }
}
