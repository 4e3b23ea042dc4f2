/*
 * Builds MelneMexMediaService and gets its media3 session, then checks that the session's player
 * follows GeckoMediaBridge: while an identity is changing it shows a placeholder title and
 * buffering, and after the update it shows the real metadata, ready state and duration. Next and
 * previous media-button intents go through startCommand, and the diagnostics log confirms that
 * each reached the engine. Once the service is destroyed, onGetSession hands out no session.
 */
package com.melnemex.app.engine

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MelneMexMediaServiceTest {
    /**
     * Counts log entries that hold both the authorization-read marker and the given reason.
     */
    private fun readsFor(reason: String) = MelneMexPlaybackDiagnostics.snapshotForTests()
        .count { "PLAYBACK_AUTHORIZATION_READ" in it && "reason=$reason" in it }

    @Test
    fun sessionPublishesTheBridgeAndMediaButtonsReachTheEngine() {
        // The diagnostics keep the process's last events, so counts start from an empty log.
        MelneMexPlaybackDiagnostics.clearForTests()
        val controller = Robolectric.buildService(MelneMexMediaService::class.java).create()
        val service = controller.get()
        val session = service.onGetSession(
            MediaSession.ControllerInfo.createTestOnlyControllerInfo("com.test", 1, 1, 0, 0, false, Bundle.EMPTY, false),
        )!!
        // Starting generation 7 puts the bridge into a transitioning state before any playback
        // data arrives.
        GeckoMediaBridge.beginIdentity(MelneMexPlaybackGeneration(7, "v7"), "Canción", "Artista")
        ShadowLooper.idleMainLooper()
        assertEquals("Cambiando…", session.player.mediaMetadata.title.toString())
        assertEquals(Player.STATE_BUFFERING, session.player.playbackState)
        // Clearing transitioning with playback data switches the player to the real title, ready
        // state and duration.
        GeckoMediaBridge.update { it.copy(transitioning = false, playing = true, durationMs = 200_000) }
        ShadowLooper.idleMainLooper()
        assertEquals("Canción", session.player.mediaMetadata.title.toString())
        assertEquals("Artista", session.player.mediaMetadata.artist.toString())
        assertEquals(Player.STATE_READY, session.player.playbackState)
        assertEquals(200_000L, session.player.duration)

        // Counts are compared with their earlier values rather than with absolute numbers.
        val nextBefore = readsFor("next")
        val previousBefore = readsFor("previous")
        for (key in listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS)) {
            // Each intent carries only a key-down event.
            controller.withIntent(
                Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, key)),
            ).startCommand(0, 1)
            ShadowLooper.idleMainLooper()
        }
        // Both reached the engine, which asked for playback authorization before moving.
        assertEquals(nextBefore + 1, readsFor("next"))
        assertEquals(previousBefore + 1, readsFor("previous"))
        controller.destroy()
        // After destroy, the service returns no session, even to a controller it accepted before.
        assertTrue(service.onGetSession(
            MediaSession.ControllerInfo.createTestOnlyControllerInfo("com.test", 1, 1, 0, 0, false, Bundle.EMPTY, false),
        ) == null)
    }
}
