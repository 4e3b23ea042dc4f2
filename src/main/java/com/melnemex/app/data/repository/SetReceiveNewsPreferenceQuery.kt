/*
 * Writes the receive-news flag through ZunoApiClient and returns the Boolean that call reports.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.remote.ZunoApiClient

suspend fun setReceiveNewsPreferenceQuery(accessToken: String, receiveNews: Boolean): Boolean {
    return ZunoApiClient.setReceiveNewsPreference(accessToken, receiveNews)
}
