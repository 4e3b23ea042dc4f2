package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient

/**
 * Duplicates receiveNewsPreferenceQuery; both read the preference with the same accessToken.
 */
suspend fun receiveNewsPreferenceRequest(accessToken: String): Boolean {
    return ZunoApiClient.getReceiveNewsPreference(accessToken)
}
