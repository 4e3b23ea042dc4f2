/*
 * Sends a PATCH to account/profile with only the non-null arguments, since putOpt skips null
 * values. Blank strings are not filtered and are sent as given.
 */
package com.melnemex.app.data.remote

import org.json.JSONObject

internal suspend fun updateProfileIo(
    accessToken: String,
    preferredName: String?,
    birthDate: String?,
    genderIdentity: String?,
    referralCode: String?,
) {
    val body = JSONObject()
        .putOpt("preferredName", preferredName)
        .putOpt("birthDate", birthDate)
        .putOpt("genderIdentity", genderIdentity)
        .putOpt("referralCode", referralCode)
    ZunoApiClient.supportRequest(accessToken, "PATCH", "account/profile", body)
}
