package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoRemoteProfile

/**
 * Same call as profileRequest; both forward accessToken to getProfile unchanged.
 */
suspend fun profileQuery(accessToken: String): ZunoRemoteProfile {
    return ZunoApiClient.getProfile(accessToken)
}
