/*
 * Runs GeckoEngine under Robolectric with its real runtime and built-in extension. The test plays
 * the page side by sending messages through the native port, and records everything the app sends
 * back in fromApp. Every page message carries a fixed documentEpoch, owner tab and frame, and
 * idling the main looper after each step delivers the work the engine queued. The queue, the
 * playback context and the media bridge live in the process, so clearPlayback resets them after
 * each test.
 */
package com.melnemex.app.engine

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.data.PlaybackHistoryItem
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaSession
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The engine as the app wires it: runtime, bundled extensions, page port and Gecko delegates, with
 * the page's side played by the test.
 */
@RunWith(RobolectricTestRunner::class)
class GeckoEngineWiringTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Every message the app posted on the port, in order; lastFromApp takes the newest one of a
     * given type.
     */
    private val fromApp = mutableListOf<JSONObject>()

    /** Playback state lives in the process; the next test starts with none. */
    @After fun clearPlayback() {
        MelneMexPlaybackQueue.clear()
        MelneMexPlaybackContext.clear()
        GeckoMediaBridge.reset()
    }

    private fun item(id: String) = PlaybackHistoryItem(id, "Canción $id", "Artista $id", "", "https://www.youtube.com/watch?v=$id", 0, 0, 0)

    private fun connectPage(): WebExtension.Port {
        // Installs the bundled extension from assets; accepting the result connects the native
        // port named melnemex and records what it receives.
        val extension = GeckoEngine.getRuntime(context).webExtensionController
            .ensureBuiltIn("resource://android/assets/uiintegration/", "uiintegration@melnemex.local")
        var port: WebExtension.Port? = null
        extension.accept({ port = it.connectNative("melnemex") { message -> fromApp += message } }, { throw it })
        // Throws if the accept callback hasn't set the port by the time this line runs.
        return port!!
    }

    private fun page(port: WebExtension.Port, type: String, fields: JSONObject = JSONObject()) {
        // put changes fields itself, so any JSONObject the caller passes in also gains the routing
        // fields.
        port.sendFromExtension(fields.put("type", type).put("documentEpoch", "epoch-1").put("ownerTabId", 1).put("ownerFrameId", 0))
        ShadowLooper.idleMainLooper()
    }

    private fun lastFromApp(type: String) = fromApp.last { it.getString("type") == type }

    private fun startPlayback(session: GeckoSession, vararg ids: String) {
        MelneMexPlaybackQueue.setQueue(ids.map(::item), ids.first())
        MelneMexPlaybackContext.setCurrent(item(ids.first()))
        GeckoEngine.loadVideo("https://www.youtube.com/watch?v=${ids.first()}&list=PL1")
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun anAllowedStartLoadsPlaysAndAdvancesAtTheEnd() {
        // Every new start is authorized in this test.
        GeckoEngine.setNewPlaybackAuthorizationProvider { true }
        val session = GeckoEngine.createSession(context)
        val port = connectPage()
        page(port, "PROJECT_PLAYER_DOCUMENT_CONTEXT")
        startPlayback(session, "v1", "v2")
        assertEquals("https://www.youtube.com/watch?v=v1&autoplay=1", session.currentUri)

        // The page echoes the token the app sent for this load, which links its ready and ended
        // reports to this episode.
        val episode = lastFromApp("PROJECT_PLAYER_EXPECTED_EPISODE").getString("episodeToken")
        page(port, "PROJECT_PLAYER_VIDEO_READY", JSONObject().put("videoId", "v1").put("episodeToken", episode))
        assertTrue(GeckoMediaBridge.state.videoReady)

        val media = MediaSession(session)
        val delegate = session.mediaSessionDelegate
        delegate.onActivated(session, media)
        delegate.onPlay(session, media)
        // Duration 200 s, position 199.9 s, rate 1.0: the media is at its end.
        delegate.onPositionState(session, media, MediaSession.PositionState(200.0, 199.9, 1.0))
        ShadowLooper.idleMainLooper()
        // Ended from the page, followed by stop from Gecko, is what moves playback on to v2 in the
        // checks below.
        page(port, "PROJECT_PLAYER_MEDIA_ENDED", JSONObject().put("videoId", "v1").put("episodeToken", episode))
        delegate.onStop(session, media)
        ShadowLooper.idleMainLooper()

        assertEquals("v2", MelneMexPlaybackContext.current?.videoId)
        assertEquals("v2", lastFromApp("PROJECT_PLAYER_NAVIGATE_VIDEO").getString("videoId"))
    }

    @Test
    fun withoutEntitlementNothingLoads() {
        // With authorization refused, neither the loaded URI nor the bridge state moves after
        // startPlayback.
        GeckoEngine.setNewPlaybackAuthorizationProvider { false }
        val session = GeckoEngine.createSession(context)
        ShadowLooper.idleMainLooper()
        val shown = session.currentUri
        val bridged = GeckoMediaBridge.state
        startPlayback(session, "v3")
        assertEquals(shown, session.currentUri)
        assertEquals(bridged, GeckoMediaBridge.state)
    }

    @Test
    fun aReachedPlayNextVideoNoLongerHoldsTheNextPlace() {
        // Trace: [a,b] → playNext d gives [a,d,b] → reach d, go back to a → playNext e gives
        // [a,e,d,b]. e lands directly after a: once d had been reached, it stopped holding the
        // play-next place.
        MelneMexPlaybackQueue.setQueue(listOf(item("a"), item("b")), "a")
        MelneMexPlaybackQueue.playNext(item("d"))
        MelneMexPlaybackQueue.ensureCurrent(item("d"))
        MelneMexPlaybackQueue.previous()
        MelneMexPlaybackQueue.playNext(item("e"))
        assertEquals(listOf("a", "e", "d", "b"), MelneMexPlaybackQueue.getItems().map { it.videoId })
        // The same holds when e is adopted as current instead of being reached through
        // ensureCurrent: f goes ahead of e.
        MelneMexPlaybackQueue.adoptCurrent(item("e"))
        MelneMexPlaybackQueue.previous()
        MelneMexPlaybackQueue.playNext(item("f"))
        assertEquals(listOf("a", "f", "e", "d", "b"), MelneMexPlaybackQueue.getItems().map { it.videoId })
    }

    @Test
    fun aPageNavigationIsSentBesideARecommendationRequestAndReportsItsTimeoutOnce() {
        val port = connectPage()
        // A recommendation request in flight doesn't stop a navigation from being sent on the same
        // port.
        assertTrue(MelneMexUiBridge.requestMoreRecommendations("v7"))
        assertTrue(MelneMexUiBridge.navigateVideo("v7"))
        assertEquals("v7", lastFromApp("PROJECT_PLAYER_NAVIGATE_VIDEO").getString("videoId"))
        val results = mutableListOf<String>()
        MelneMexUiBridge.navigateVideoAwaitResult("v8", 81L) { results += it.reason }
        // Idling 2.5 s lets the pending navigation time out. The disconnect afterwards must not
        // add a second result.
        ShadowLooper.idleMainLooper(2_500, TimeUnit.MILLISECONDS)
        port.disconnect()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("TIMEOUT"), results)
    }
}
