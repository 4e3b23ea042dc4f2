/*
 * Runs the app's repositories without any UI against StandIns.api. It covers e-mail code sign-in,
 * token refresh, library, playlists, store checkout, notifications, support tickets, technical
 * reports, update download and the playback gate. Each test signs in with its own address, so the
 * accounts on the shared running server do not mix between tests. The repositories then use the
 * session that sign-in stored. Tests that move the server clock or change zuno.api.base_url undo
 * it in finally.
 */
package com.melnemex.app.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.StandIns
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUpdater
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.repository.PlaybackEntitlementGate
import com.melnemex.app.data.repository.PlaybackEntitlementResult
import com.melnemex.app.data.repository.RemoteZunoLibraryRepository
import com.melnemex.app.data.repository.RemoteZunoUserPlaylistRepository
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.data.repository.ZunoNotificationsRepository
import com.melnemex.app.data.repository.ZunoStoreRepository
import com.melnemex.app.data.repository.ZunoSupportRepository
import com.melnemex.app.data.repository.ZunoTechnicalReportRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data jobs through the app's own repositories against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ZunoApiStandInJobsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit makes a new instance for each test, so each test gets a new repository on that test's
     * application context.
     */
    private val auth = ZunoAuthRepository(context)
    private val song = PlaybackHistoryItem("dQw4w9WgXcQ", "Canción", "Artista", "https://t/1.jpg", "https://www.youtube.com/watch?v=dQw4w9WgXcQ", 212_000, 0, 0)

    private fun signIn(email: String) = runBlocking {
        StandIns.api
        val challenge = auth.requestEmailOtp(email)
        auth.verifyEmailOtp(challenge.challengeId, StandIns.lastCode(email))
    }

    @Test
    fun signInByEmailCodeAndAWrongCodeIsRejected() = runBlocking {
        StandIns.api
        val challenge = auth.requestEmailOtp("ana@example.com")
        try {
            // Picks a code that cannot be the one sent: 000000, or 111111 when the real code
            // happens to be 000000.
            val wrong = if (StandIns.lastCode("ana@example.com") == "000000") "111111" else "000000"
            auth.verifyEmailOtp(challenge.challengeId, wrong)
            fail("a wrong code signs in")
        } catch (e: ZunoApiException) {
            // The rejection arrives as a ZunoApiException with errorCode OTP_INVALID, and the same
            // challenge still accepts the right code afterwards.
            assertEquals("OTP_INVALID", e.errorCode)
        }
        val response = auth.verifyEmailOtp(challenge.challengeId, StandIns.lastCode("ana@example.com"))
        // Verification stores the session as it returns, and the stored ids match those in the
        // response.
        val session = ZunoSessionStore.loadSession(context)!!
        assertEquals(response.user.userId, session.userId)
        assertEquals(response.session.sessionId, session.sessionId)
        assertEquals("ana@example.com", auth.getMyAccount().email)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedOnceAndTheCallRetried() = runBlocking {
        signIn("beto@example.com")
        val before = ZunoSessionStore.loadSession(context)!!
        // Moves the server clock one hour (3_600_000 ms) ahead so the stored access token has
        // expired. getMyAccount still has to succeed by refreshing and retrying.
        StandIns.api.clockOffsetMs += 3_600_000
        try {
            assertEquals("beto@example.com", auth.getMyAccount().email)
        } finally {
            StandIns.api.clockOffsetMs -= 3_600_000
        }
        val after = ZunoSessionStore.loadSession(context)!!
        // The refresh keeps the same session and rotates both tokens.
        assertEquals(before.sessionId, after.sessionId)
        assertNotEquals(before.accessToken, after.accessToken)
        assertNotEquals(before.refreshToken, after.refreshToken)
    }

    @Test
    fun libraryLikeAndSave() = runBlocking {
        signIn("carla@example.com")
        val library = RemoteZunoLibraryRepository(context)
        // Each toggle returns the new state: liked and saved after the first toggles, and not
        // liked after the second like toggle.
        assertTrue(library.toggleLikeAsync(song))
        assertTrue(library.toggleSavedAsync(song))
        assertTrue(library.isLiked(song.videoId) && library.isSaved(song.videoId))
        assertFalse(library.toggleLikeAsync(song))
        // Once the library has been reloaded from the server, liked is empty and saved holds only
        // the song, so the toggles reached the server and not just a local copy.
        library.refresh()
        assertEquals(emptyList<PlaybackHistoryItem>(), library.getLiked())
        assertEquals(listOf(song.videoId), library.getSaved().map { it.videoId })
    }

    @Test
    fun playlistCreateRenameAddRemoveAndDelete() = runBlocking {
        signIn("dario@example.com")
        val playlists = RemoteZunoUserPlaylistRepository(context)
        // createPlaylistAsync returns a nullable playlist, and the test expects one here.
        val created = playlists.createPlaylistAsync("Para correr")!!
        assertTrue(playlists.renamePlaylistAsync(created.id, "Para entrenar"))
        assertTrue(playlists.addItemToPlaylistAsync(created.id, song))
        // Reading name with video ids checks the rename and the add in one assertion.
        assertEquals(listOf("Para entrenar" to listOf(song.videoId)), playlists.getPlaylists().map { it.name to it.items.map { i -> i.videoId } })
        assertTrue(playlists.removeItemFromPlaylistAsync(created.id, song.videoId))
        assertEquals(emptyList<String>(), playlists.getPlaylist(created.id)!!.items.map { it.videoId })
        assertTrue(playlists.deletePlaylistAsync(created.id))
        // Reloading from the server shows that the delete was sent and not only applied locally.
        playlists.refresh()
        assertEquals(emptyList<String>(), playlists.getPlaylists().map { it.id })
        // A row whose ids are JSON null has no id of its own.
        assertNull(parseRemotePlaylist(JSONObject().put("playlistId", JSONObject.NULL).put("legacyId", JSONObject.NULL)))
        // A row with a playlistId but a JSON-null legacyId still parses, and legacyId comes back
        // as null.
        assertNull(parseRemotePlaylist(JSONObject().put("playlistId", "p1").put("legacyId", JSONObject.NULL))!!.legacyId)
    }

    @Test
    fun cartQuoteAndOrderSpendCoins() = runBlocking {
        signIn("elena@example.com")
        val store = ZunoStoreRepository(context)
        val startCoins = store.pointsWallet().balance
        assertEquals(2, store.updateCart("p-audifonos", 2).items.single().quantity)
        store.updateCart("p-camiseta", 1)
        val items = store.cart().items.map { ZunoStoreOrderRequestItem(it.product.id, it.quantity) }
        // With both cart lines and 100 coins requested, the quote has a subtotal of 298_000 COP
        // and 100 coins applied. Cash due is 298_000 - 1_000 = 297_000, so each coin counts for 10
        // COP.
        val quote = store.checkoutQuote(items, useCoins = true, requestedCoins = 100)
        assertEquals(298_000, quote.subtotalCop)
        assertEquals(100, quote.coinsApplied)
        assertEquals(298_000 - 100 * 10, quote.cashDueCop)
        val delivery = ZunoStoreDelivery("Elena", "Gómez", "CC", "123", "3000000000", "Calle 1 # 2-3", "Bogotá", "Centro", null)
        val order = store.order(items, delivery, useCoins = true, requestedCoins = 100)
        // The order waits for payment through an https checkout URL, takes the coins from the
        // wallet and leaves the cart empty.
        assertEquals("PENDING_PAYMENT", order.paymentStatus)
        assertTrue(order.checkoutUrl!!.startsWith("https://"))
        assertEquals(startCoins - 600 - 100, store.pointsWallet().balance)
        assertTrue(store.cart().items.isEmpty())
        assertEquals("PENDING_PAYMENT", store.reconcile(order.id).paymentStatus)
        assertEquals(order.id, store.orderDetail(order.id)!!.id)
    }

    @Test
    fun notificationsPageAndMarkRead() = runBlocking {
        signIn("fabio@example.com")
        val notifications = ZunoNotificationsRepository(context)
        val page = notifications.list()
        // A newly signed-in account has exactly one notification, the welcome, and it is unread.
        assertEquals(1, page.total)
        val welcome = page.items.single()
        assertNull(welcome.readAt)
        // markRead returns the updated row with readAt set, and a new list shows it read as well.
        assertNotNull(notifications.markRead(welcome.id).readAt)
        assertNotNull(notifications.list().items.single().readAt)
    }

    @Test
    fun ticketCreateDetailAndReply() = runBlocking {
        signIn("gina@example.com")
        // ZunoSupportRepository takes the access token itself and not a context, so the token is
        // read from the stored session.
        val support = ZunoSupportRepository(ZunoSessionStore.loadSession(context)!!.accessToken)
        val ticket = support.create("PLAYBACK", "No suena", "El video no reproduce audio.")
        // The new ticket counts as one unread item; its detail holds the USER message and an AGENT
        // reply, and reading it brings the count back to 0.
        assertEquals(1, support.unreadCount())
        val detail = support.detail(ticket.ticketId)
        assertEquals(listOf("USER", "AGENT"), detail.messages.map { it.senderType })
        assertEquals(0, support.unreadCount())
        support.reply(ticket.ticketId, "Gracias")
        assertEquals("Gracias", support.detail(ticket.ticketId).messages.last().body)
    }

    @Test
    fun technicalReportUpload() = runBlocking {
        signIn("hugo@example.com")
        val result = ZunoTechnicalReportRepository(context).enqueueAndSend("Se queda cargando")!!
        // The result is nullable, and the upload shows up as a support ticket with the subject
        // "Reporte técnico".
        assertTrue(result.ticketId.startsWith("ZUNO-"))
        val support = ZunoSupportRepository(ZunoSessionStore.loadSession(context)!!.accessToken)
        assertEquals(listOf("Reporte técnico"), support.list().map { it.subject })
    }

    @Test
    fun anUpdateIsKeptOnlyWhenItsBytesMatchTheOffer() = runBlocking {
        StandIns.api
        // A 2048-byte file of sevens, offered as a required release.
        val apk = File.createTempFile("zuno-update", ".apk").apply { writeBytes(ByteArray(2048) { 7 }) }
        StandIns.api.offerUpdate(apk, "1.1", 2, required = true)
        try {
            val check = ZunoUpdater.check(context)
            assertTrue(check.updateAvailable && check.updateRequired)
            val file = ZunoUpdater.downloadAndVerify(context, check)
            // The downloaded file must match the offered bytes exactly.
            assertArrayEquals(apk.readBytes(), file.readBytes())
            // The file served no longer matches the size and checksum that were announced.
            apk.appendBytes(byteArrayOf(1))
            try {
                // check still carries the first size and checksum, so this download has to fail
                // with IllegalStateException, and the file checked above must no longer exist.
                ZunoUpdater.downloadAndVerify(context, check)
                fail("a mismatching download is kept")
            } catch (_: IllegalStateException) {
            }
            assertFalse(file.exists())
        } finally {
            StandIns.api.withdrawUpdate()
        }
        // A server that answers the check with a plain-text error is reported by its status.
        System.setProperty("zuno.api.base_url", StandIns.api.origin + "/missing/")
        try {
            ZunoUpdater.check(context)
            fail("a plain-text error passes as a release check")
        } catch (error: ZunoApiException) {
            assertEquals(404, error.statusCode)
        } finally {
            System.setProperty("zuno.api.base_url", StandIns.api.baseUrl)
        }
    }

    @Test
    fun anUnpaidAccountStaysBlockedFromPlayback() = runBlocking {
        signIn("ines@example.com")
        val gate = PlaybackEntitlementGate(context)
        // An account without a membership is denied, and the gate then reports no authorization
        // for new playback.
        assertEquals(PlaybackEntitlementResult.AccessDenied, gate.evaluate())
        assertFalse(gate.isAuthorizedForNewPlayback)
    }
}
