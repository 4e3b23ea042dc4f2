/*
 * Fetches the plan list for the stored session and retries exactly once with a refreshed token
 * when the server answers 401.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoPlan

class ZunoPlansRepository(context: Context) {
    private val appContext = context.applicationContext
    private val authRepository = ZunoAuthRepository(appContext)

    suspend fun getPlans(): List<ZunoPlan> {
        // Without a stored session there is no token to send, so the call fails instead of
        // returning an empty list.
        val session = ZunoSessionStore.loadSession(appContext)
            ?: throw IllegalStateException("No authenticated ZUNO session.")

        return try {
            ZunoApiClient.getPlans(session.accessToken)
        } catch (error: ZunoApiException) {
            // On an unauthorized response, refresh the session once and retry.
            if (error.statusCode != 401) throw error

            // Any status other than 401 was rethrown above. A failure of the refresh itself, or of
            // the retried call, reaches the caller.
            val refreshedSession = authRepository.refreshSession()
            ZunoApiClient.getPlans(refreshedSession.accessToken)
        }
    }
}
