/*
 * Loads the user's library through an authenticated GET on the IO dispatcher, then parses it.
 */
package com.melnemex.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getLibraryIo(accessToken: String): ZunoLibrarySnapshot = withContext(Dispatchers.IO) {
    parseLibrarySnapshot(ZunoApiClient.supportRequest(accessToken, "GET", "library", null))
}
