/*
 * Reads the receive-news preference as a Boolean by sending a GET with no body to
 * account/preferences through supportRequest, on the IO dispatcher, and passing the reply to
 * parseReceiveNewsPreference.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ZunoApiClient.getReceiveNewsPreferenceIo(accessToken: String): Boolean =
    withContext(Dispatchers.IO) {
        parseReceiveNewsPreference(
            supportRequest(
                accessToken,
                "GET",
                "account/preferences",
                null
            )
        )
    }
