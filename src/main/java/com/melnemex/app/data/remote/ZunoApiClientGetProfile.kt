/*
 * Sends a GET to account/profile through supportRequest with no body, on the IO dispatcher, and
 * converts the reply with profileFromJson.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ZunoApiClient.getProfileIo(accessToken: String): ZunoRemoteProfile =
    withContext(Dispatchers.IO) {
        profileFromJson(supportRequest(accessToken, "GET", "account/profile", null))
    }
