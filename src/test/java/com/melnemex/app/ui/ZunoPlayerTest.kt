/*
 * Drives the player end to end under Robolectric. A member signs in against StandIns.paidApi and
 * MainActivity is launched. The test then acts as the web page: it sends JSON messages through the
 * extension port and calls the GeckoView media session delegate by hand. Messages the app sends
 * back collect in fromApp, and pagePlays takes from them the episode token that the page must
 * echo. Every test must call memberWithThePage before anything touches session or port, and each
 * page step idles the main looper so the app has reacted before the next check. Results are read
 * from the Compose tree, the playback queue and context, and the server's playback history.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.MainActivity
import com.melnemex.app.StandIns
import com.melnemex.app.awaitText
import com.melnemex.app.tapText
import com.melnemex.app.data.ZunoLogoutCoordinator
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.engine.GeckoEngine
import com.melnemex.app.engine.MelneMexPlaybackContext
import com.melnemex.app.engine.MelneMexPlaybackContinuation
import com.melnemex.app.engine.MelneMexPlaybackProgressTracker
import com.melnemex.app.engine.MelneMexPlaybackQueue
import com.melnemex.app.mainThreadComposeRule
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaSession
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The player for a member (a stand-in that answers every entitlement as allowed, test code only),
 * with the test playing the page's side through the GeckoView stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ZunoPlayerTest {
    @get:Rule val compose = mainThreadComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every message the app posts to the page, in arrival order; pagePlays reads the latest
     * expected-episode message from it.
     */
    private val fromApp = mutableListOf<JSONObject>()

    /** Playback state lives in the process: logging out leaves it as the next test expects. */
    @After fun logOutAndBackToTheUnpaidStandIn() {
        runBlocking { ZunoLogoutCoordinator.logout(context, ZunoAuthRepository(context)) }
        // Pauses whatever continuation the snapshot reports, using the mediaId and generation read
        // at this moment.
        MelneMexPlaybackContinuation.snapshot().let { MelneMexPlaybackContinuation.markPaused(it.mediaId, it.generation) }
        // Runs the main-thread work that logout and markPaused posted, before the next test
        // starts.
        ShadowLooper.idleMainLooper()
        // Restored last, so the logout and pause above still run under the paid base URL that
        // memberWithThePage set.
        System.setProperty("zuno.api.base_url", StandIns.api.baseUrl)
    }


    private fun page(port: WebExtension.Port, type: String, fields: JSONObject = JSONObject()) {
        // Each page message gets the same documentEpoch, ownerTabId and ownerFrameId, so all of a
        // test's messages carry one document identity; put also writes into the caller's fields
        // object.
        port.sendFromExtension(fields.put("type", type).put("documentEpoch", "epoch-1").put("ownerTabId", 1).put("ownerFrameId", 0))
        ShadowLooper.idleMainLooper()
    }

    /**
     * Both are set by memberWithThePage; a helper used before it throws because these lateinit
     * values are still unset.
     */
    private lateinit var session: GeckoSession
    private lateinit var port: WebExtension.Port

    /** A member signed in, with the page connected to the app as the engine wires it. */
    private fun memberWithThePage(email: String, name: String) {
        // Set before signIn so that the sign-in and the app's later API calls use StandIns.paidApi
        // rather than StandIns.api.
        System.setProperty("zuno.api.base_url", StandIns.paidApi.baseUrl)
        StandIns.signIn(context, email, name, StandIns.paidApi)
        session = GeckoEngine.createSession(context)
        val extension = GeckoEngine.getRuntime(context).webExtensionController
            .ensureBuiltIn("resource://android/assets/uiintegration/", "uiintegration@melnemex.local")
        // The success callback opens the native port and collects every app message into fromApp;
        // the failure callback rethrows, so an extension that fails to load fails the test.
        extension.accept({ port = it.connectNative("melnemex") { message -> fromApp += message } }, { throw it })
        // The page's first message, sent before any activity is launched.
        page(port, "PROJECT_PLAYER_DOCUMENT_CONTEXT")
    }

    /** The page has the video ready and its media plays at [position] of [duration] seconds. */
    private fun pagePlays(videoId: String, media: MediaSession, position: Double, duration: Double): String {
        // last throws if the app never sent PROJECT_PLAYER_EXPECTED_EPISODE, so a result must have
        // been tapped first; the token is echoed so the ready and ended messages name that
        // episode.
        val episode = fromApp.last { it.getString("type") == "PROJECT_PLAYER_EXPECTED_EPISODE" }.getString("episodeToken")
        page(port, "PROJECT_PLAYER_VIDEO_READY", JSONObject().put("videoId", videoId).put("episodeToken", episode))
        session.mediaSessionDelegate.onActivated(session, media)
        session.mediaSessionDelegate.onPlay(session, media)
        // Duration goes first, then position, at playback rate 1.0: pagePlays("zv000000002",
        // media, 1.0, 200.0) reports 1 s of 200 s.
        session.mediaSessionDelegate.onPositionState(session, media, MediaSession.PositionState(duration, position, 1.0))
        ShadowLooper.idleMainLooper()
        return episode
    }

    /** The page's video reaches its end. */
    private fun pageEnds(videoId: String, episode: String, media: MediaSession) {
        page(port, "PROJECT_PLAYER_MEDIA_ENDED", JSONObject().put("videoId", videoId).put("episodeToken", episode))
        // onStop follows the end message, so the app sees both the page's message and the media
        // session stopping.
        session.mediaSessionDelegate.onStop(session, media)
        ShadowLooper.idleMainLooper()
    }

    /**
     * Reflection on a private field of MelneMexPlaybackProgressTracker; if the field is renamed,
     * getDeclaredField throws while the test instance is built, and every test here fails.
     */
    private val remoteSyncInFlight = MelneMexPlaybackProgressTracker::class.java.getDeclaredField("remoteSyncInFlight").apply { isAccessible = true }

    /**
     * Each call fetches from the server with the saved access token; !! throws if no session is
     * stored.
     */
    private fun remoteHistory() = runBlocking { ZunoApiClient.getPlaybackHistory(ZunoSessionStore.loadSession(context)!!.accessToken) }

    /**
     * Sends one recommendation for currentVideoId; the second test shows it joining the end of the
     * queue.
     */
    private fun recommend(currentVideoId: String, videoId: String, title: String, artist: String) = page(port, "PROJECT_PLAYER_RECOMMENDATIONS",
        JSONObject().put("currentVideoId", currentVideoId)
            .put("recommendations", JSONArray().put(JSONObject().put("videoId", videoId).put("title", title).put("artist", artist))),
    )

    @Test
    fun aMemberPlaysAResultControlsItAndItsProgressIsKept() {
        memberWithThePage("mateo@example.com", "Mateo")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("Descubre")
            compose.onNodeWithText("Global").performClick()
            compose.tapText("Brilla otra vez")
            compose.awaitText("A continuación")
            // The tapped result loads its watch page for zv000000002, with autoplay=1, in the
            // GeckoSession.
            assertEquals("https://www.youtube.com/watch?v=zv000000002&autoplay=1", session.currentUri)

            // The page's media session, noting each command the app sends it.
            val commands = mutableListOf<String>()
            // Each override keeps the real behaviour through super and then records; seekTo
            // records whole seconds, so 100.0 becomes seek:100.
            val media = object : MediaSession(session) {
                override fun play() = super.play().also { commands += "play" }
                override fun pause() = super.pause().also { commands += "pause" }
                override fun seekTo(time: Double, fast: Boolean) = super.seekTo(time, fast).also { commands += "seek:${time.toInt()}" }
            }
            pagePlays("zv000000002", media, 1.0, 200.0)
            val delegate = session.mediaSessionDelegate
            // The page's title differs from the catalog title, so awaiting it shows that the app
            // takes title and artist from the media session.
            delegate.onMetadata(session, media, MediaSession.Metadata("Brilla otra vez (en vivo)", "Los Faros", "", null))
            ShadowLooper.idleMainLooper()
            compose.awaitText("Brilla otra vez (en vivo)")
            compose.awaitText("Los Faros")

            compose.onNodeWithText("❚❚").performClick()
            compose.waitUntil(15_000) { "pause" in commands }
            // Reports the pause back from the page before the test looks for the ▶ button.
            delegate.onPause(session, media)
            compose.onNodeWithText("▶").performClick()
            compose.waitUntil(15_000) { "play" in commands }
            // SetProgress at 0.5 of the 200 s duration given in pagePlays asks for a seek to 100
            // s.
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            compose.waitUntil(15_000) { "seek:100" in commands }

            // Next sends the progress of this video and moves on.
            recommend("zv000000002", "zv000000003", "Acordeón del río", "Hermanos Ariza")
            compose.awaitText("Acordeón del río")
            compose.onNodeWithText("⏭").performClick()
            // Next moves to zv000000013, the queue item after the tapped result, not to the
            // recommended zv000000003, which went to the end of the queue; each wait polls for up
            // to 15 s.
            compose.waitUntil(15_000) { MelneMexPlaybackContext.current?.videoId == "zv000000013" }
            compose.waitUntil(15_000) { remoteHistory().any { it.contentId == "zv000000002" } }

            // Home lists it to listen again, and the mini player shows what plays now.
            compose.onNodeWithText("Inicio").performClick()
            compose.awaitText("Escuchar de nuevo")
            // Substring match, so either the catalog title or the page's "(en vivo)" title counts.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Brilla otra vez", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // Ruido de ciudad is zv000000013, as the third test's tap shows, so the mini player
            // shows the video that Next started.
            compose.awaitText("Ruido de ciudad")
        }
    }

    @Test
    fun aTappedResultQueuesTheOtherResultsAndItsEndPlaysTheFirstOfThem() {
        memberWithThePage("sara@example.com", "Sara")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapText("Global")
            compose.tapText("Carretera nocturna")
            compose.awaitText("A continuación")
            // The tapped video comes first and the other results follow it in this order.
            assertEquals(
                listOf("zv000000014", "zv000000002", "zv000000013", "zv000000023", "zv000000028"),
                MelneMexPlaybackQueue.getItems().map { it.videoId },
            )
            val media = MediaSession(session)
            // Plays at 287.9 of 288 s, then ends with the token that pagePlays returned.
            pageEnds("zv000000014", pagePlays("zv000000014", media, 287.9, 288.0), media)
            // The end advances to the queue's second item.
            compose.waitUntil(15_000) { MelneMexPlaybackContext.current?.videoId == "zv000000002" }
            recommend("zv000000002", "zv000000003", "Acordeón del río", "Hermanos Ariza")
            compose.awaitText("Acordeón del río")
            // The recommendation is appended after the five results.
            assertEquals("zv000000003", MelneMexPlaybackQueue.getItems().last().videoId)
        }
    }

    @Test
    fun aVideoTappedWhileAnotherPlaysIsRecordedUnderItsOwnLength() {
        memberWithThePage("ivan@example.com", "Iván")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.tapText("Global")
            compose.tapText("Brilla otra vez")
            compose.awaitText("A continuación")
            val media = MediaSession(session)
            // Leaves zv000000002 unfinished at 100 of 192 s when the next tap replaces it.
            pagePlays("zv000000002", media, 100.0, 192.0)
            compose.tapText("Ruido de ciudad")
            compose.waitUntil(15_000) { MelneMexPlaybackContext.current?.videoId == "zv000000013" }
            // The tap's sync of the replaced video returns long before a real video ends.
            compose.waitUntil(15_000) { !remoteSyncInFlight.getBoolean(MelneMexPlaybackProgressTracker) }
            // The same MediaSession object now plays zv000000013 at 254.9 of 255 s, so each record
            // must take its length from its own video.
            pageEnds("zv000000013", pagePlays("zv000000013", media, 254.9, 255.0), media)
            compose.waitUntil(15_000) { remoteHistory().any { it.contentId == "zv000000013" && it.completed } }
            assertEquals(255_000L, remoteHistory().single { it.contentId == "zv000000013" }.durationMs)
            val replaced = remoteHistory().single { it.contentId == "zv000000002" }
            // The replaced video keeps its own 192 s, not the 255 s of the video that followed it.
            assertEquals(192_000L, replaced.durationMs)
            // Not completed, and at least the 100 s it had reached; the position string is the
            // failure message.
            assertTrue(replaced.lastPositionMs.toString(), !replaced.completed && replaced.lastPositionMs >= 100_000L)
        }
    }
}
