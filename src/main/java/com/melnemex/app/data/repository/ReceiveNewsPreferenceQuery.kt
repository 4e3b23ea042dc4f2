/*
 * Reads the receive-news preference for an access token through ZunoApiClient.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient

suspend fun receiveNewsPreferenceQuery(accessToken: String): Boolean {
    return ZunoApiClient.getReceiveNewsPreference(accessToken)
}
