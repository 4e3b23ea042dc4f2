/*
 * Forwards the refresh token unchanged to ZunoApiClient.refreshSession and returns its
 * ZunoRefreshResponse as is.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoRefreshResponse

suspend fun refreshSessionRequest(refreshToken: String): ZunoRefreshResponse {
    return ZunoApiClient.refreshSession(refreshToken)
}
