/*
 * Sends a PATCH nesting receiveNews under preferences and returns whatever
 * ZunoApiClient.parseReceiveNewsPreference reads from the reply.
 */
package com.melnemex.app.data.remote

import org.json.JSONObject

internal suspend fun setReceiveNewsPreferenceIo(
    accessToken: String,
    enabled: Boolean
): Boolean = ZunoApiClient.parseReceiveNewsPreference(
    ZunoApiClient.supportRequest(
        accessToken,
        "PATCH",
        "account/preferences",
        JSONObject().put("preferences", JSONObject().put("receiveNews", enabled))
    )
)
