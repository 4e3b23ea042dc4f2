/*
 * Fetches the remote profile by passing the access token unchanged to ZunoApiClient.getProfile.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoRemoteProfile

suspend fun profileRequest(accessToken: String): ZunoRemoteProfile {
    return ZunoApiClient.getProfile(accessToken)
}
