/*
 * Checks how PlaybackEntitlementGate turns one entitlement lookup into a playback decision, and
 * whether it then marks new playback as authorized. Each case builds a fresh gate around an
 * injected load lambda, calls evaluate, and reads isAuthorizedForNewPlayback straight after.
 * Whether the lambda runs at all depends on ZunoSessionStore: the first test has no saved session,
 * and the second saves one before it makes any decision.
 */
package com.melnemex.app.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.remote.ZunoSubscriptionSummary
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackEntitlementGateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Builds a response whose allowed value sets both the top-level flag and the subscription's
     * flag, with a denial code only when access is refused; accessUntil goes into the subscription
     * summary, and every other field is null or 0.
     */
    private fun entitlement(allowed: Boolean, accessUntil: String?) = ZunoEntitlementResponse(
        allowed, null, null, null, null, if (allowed) null else "NO_ACTIVE_ENTITLEMENT",
        ZunoSubscriptionSummary(allowed, null, null, null, null, null, null, accessUntil, 0),
    )

    /**
     * Pairs the decision with the flag read right after it, so one assertion covers both the
     * result and its side effect on the gate.
     */
    private fun decide(load: suspend () -> ZunoEntitlementResponse): Pair<PlaybackEntitlementResult, Boolean> = runBlocking {
        val gate = PlaybackEntitlementGate(context, load)
        gate.evaluate() to gate.isAuthorizedForNewPlayback
    }

    @Test
    fun noSessionRequiresSignInWithoutAsking() {
        // Stays false if the gate answers AuthenticationRequired without ever calling the load.
        var asked = false
        assertEquals(PlaybackEntitlementResult.AuthenticationRequired to false, decide { asked = true; entitlement(true, null) })
        assertFalse(asked)
    }

    @Test
    fun decisionsFollowTheEntitlementAndFailClosed() {
        // With a session saved, every decide below reaches its load lambda.
        ZunoSessionStore.saveSession(context, "u1", "s1", "d1", "a", "r", 900, 86_400)
        // Both are ISO-8601 strings from Instant.toString: one a minute in the past, one an hour
        // ahead.
        val past = Instant.now().minusSeconds(60).toString()
        val future = Instant.now().plusSeconds(3_600).toString()
        assertEquals(PlaybackEntitlementResult.Allowed to true, decide { entitlement(true, future) })
        // A refusal becomes AccessExpired only when accessUntil has already passed; a null or
        // future date gives AccessDenied.
        assertEquals(PlaybackEntitlementResult.AccessExpired to false, decide { entitlement(false, past) })
        assertEquals(PlaybackEntitlementResult.AccessDenied to false, decide { entitlement(false, null) })
        assertEquals(PlaybackEntitlementResult.AccessDenied to false, decide { entitlement(false, future) })
        // A server error and an IOException both map to NetworkError, and neither leaves new
        // playback authorized.
        assertEquals(PlaybackEntitlementResult.NetworkError to false, decide { throw ZunoApiException(500, null) })
        assertEquals(PlaybackEntitlementResult.NetworkError to false, decide { throw java.io.IOException("offline") })

        // An allowed answer with no accessUntil still authorizes; clearAuthorization then drops
        // that flag without another evaluate.
        val gate = PlaybackEntitlementGate(context) { entitlement(true, null) }
        runBlocking { gate.evaluate() }
        assertTrue(gate.isAuthorizedForNewPlayback)
        gate.clearAuthorization("test")
        assertFalse(gate.isAuthorizedForNewPlayback)
    }
}
