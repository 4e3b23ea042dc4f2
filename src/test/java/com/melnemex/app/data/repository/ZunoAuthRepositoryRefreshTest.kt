/*
 * Exercises ZunoAuthRepository.refreshSession with the network call injected as
 * refreshSessionRequest, then checks what ends up in ZunoSessionStore. signIn stores access-0 and
 * refresh-0, and tokens(n) is the rotated pair a refresh would return. The cases are: two
 * concurrent callers sharing one request, a refresh whose answer arrives after another sign-in
 * replaced the session, and the two kinds of failure, where one keeps the session and the other
 * clears it.
 */
package com.melnemex.app.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoAuthTokens
import com.melnemex.app.data.remote.ZunoRefreshResponse
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZunoAuthRepositoryRefreshTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * tokens(1) gives access-1 and refresh-1, with the same lifetimes that signIn stores.
     */
    private fun tokens(n: Int) = ZunoRefreshResponse(ZunoAuthTokens("access-$n", "refresh-$n", 900, 86_400))

    private fun signIn(user: String, session: String) =
        ZunoSessionStore.saveSession(context, user, session, "d1", "access-0", "refresh-0", 900, 86_400)

    @Test
    fun refreshRotatesTokensOnceForConcurrentCallers() = runBlocking {
        signIn("u1", "s1")
        // Counts how many times the injected request runs, whatever the number of callers.
        var requests = 0
        // The request checks that it was sent the stored refresh token. The yield suspends the
        // first caller mid-request, so the second async starts while the first is still in flight
        // instead of after it has finished on runBlocking's single thread.
        val repository = ZunoAuthRepository(context, refreshSessionRequest = { token ->
            requests++
            assertEquals("refresh-0", token)
            yield()
            tokens(1)
        })
        // Neither async runs until the first await suspends the test coroutine.
        val first = async { repository.refreshSession() }
        val second = async { repository.refreshSession() }
        assertEquals("access-1", first.await().accessToken)
        assertEquals("access-1", second.await().accessToken)
        // Both callers got access-1 from a single request, so the second joined the refresh
        // already in flight.
        assertEquals(1, requests)
        // The rotated refresh token was persisted, so the next refresh would send refresh-1.
        assertEquals("refresh-1", ZunoSessionStore.loadSession(context)!!.refreshToken)
    }

    @Test
    fun refreshThatLostTheRaceKeepsTheNewerSession() = runBlocking {
        signIn("u1", "s1")
        val repository = ZunoAuthRepository(context, refreshSessionRequest = {
            // Another sign-in lands while the refresh is in flight.
            signIn("u2", "s2")
            tokens(1)
        })
        // The result is the u2 session with its own access-0 token, not tokens(1): a refresh
        // answer is dropped if the stored session changed while the request was out.
        val result = repository.refreshSession()
        assertEquals("u2", result.userId)
        assertEquals("access-0", result.accessToken)
        assertEquals(result, ZunoSessionStore.loadSession(context))
    }

    @Test
    fun onlyARejectedRefreshTokenSignsOut() = runBlocking {
        signIn("u1", "s1")
        // A 503 is rethrown to the caller, but the stored session survives.
        val failing = ZunoAuthRepository(context, refreshSessionRequest = { throw ZunoApiException(503, null) })
        try { failing.refreshSession(); fail() } catch (_: ZunoApiException) {}
        assertNotNull(ZunoSessionStore.loadSession(context))

        // A 401 carrying AUTH_INVALID_REFRESH is rethrown and also deletes the stored session.
        val rejected = ZunoAuthRepository(context, refreshSessionRequest = { throw ZunoApiException(401, "AUTH_INVALID_REFRESH") })
        try { rejected.refreshSession(); fail() } catch (_: ZunoApiException) {}
        assertNull(ZunoSessionStore.loadSession(context))
    }
}
