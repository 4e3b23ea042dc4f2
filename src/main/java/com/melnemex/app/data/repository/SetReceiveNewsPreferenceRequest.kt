/*
 * Same write as setReceiveNewsPreferenceQuery: token and flag go unchanged to
 * ZunoApiClient.setReceiveNewsPreference.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient

suspend fun setReceiveNewsPreferenceRequest(accessToken: String, receiveNews: Boolean): Boolean {
    return ZunoApiClient.setReceiveNewsPreference(accessToken, receiveNews)
}
