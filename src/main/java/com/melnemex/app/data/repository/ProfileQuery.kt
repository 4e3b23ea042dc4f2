package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoRemoteProfile

/**
 * Same call as profileRequest; both forward tokenId to getProfile unchanged.
 */
suspend fun profileQuery(tokenId: String): ZunoRemoteProfile {
    return ZunoApiClient.getProfile(tokenId)
}
