/*
 * Fetches and updates the signed-in user's notifications through ZunoApiClient, sending each call
 * through one helper that supplies the stored access token. When the server answers 401, the
 * helper refreshes the session once and repeats the same request with the new token; any other
 * failure is rethrown to the caller.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoNotification
import com.melnemex.app.data.remote.ZunoNotificationPage

class ZunoNotificationsRepository(context: Context) {
    private val appContext = context.applicationContext
    private val authRepository = ZunoAuthRepository(appContext)

    suspend fun list(page: Int = 1, pageSize: Int = 25): ZunoNotificationPage {
        return authorized { token ->
            ZunoApiClient.notifications(token, page = page, pageSize = pageSize)
        }
    }

    suspend fun markRead(id: String): ZunoNotification {
        return authorized { token ->
            ZunoApiClient.markNotificationRead(token, id)
        }
    }

    /**
     * Throws IllegalStateException when no session is stored; an error from the retried request,
     * including a second 401, is not caught again.
     */
    private suspend fun <T> authorized(request: suspend (String) -> T): T {
        val session = ZunoSessionStore.loadSession(appContext)
            ?: error("Sesión no disponible")
        return runCatching { request(session.accessToken) }.getOrElse { error ->
            if (error is ZunoApiException && error.statusCode == 401) {
                val refreshed = authRepository.refreshSession()
                request(refreshed.accessToken)
            } else {
                throw error
            }
        }
    }
}
