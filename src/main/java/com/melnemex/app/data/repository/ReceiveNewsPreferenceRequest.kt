package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient

/**
 * Duplicates receiveNewsPreferenceQuery; both read the preference with the same tokenId.
 */
suspend fun receiveNewsPreferenceRequest(tokenId: String): Boolean {
    return ZunoApiClient.getReceiveNewsPreference(tokenId)
}
