/*
 * Normalizes the onboarding answers through onboardingProfilePayload and sends them as a PATCH to
 * account/onboarding. The reply is not read.
 */
package com.melnemex.app.data.remote

import org.json.JSONObject

suspend fun completeOnboardingIo(
    preferredName: String,
    birthDate: String,
    genderIdentity: String,
    referralCode: String?,
    accessToken: String
) {
    val payload = ZunoApiClient.onboardingProfilePayload(
        preferredName,
        birthDate,
        genderIdentity,
        referralCode
    )
    val body = JSONObject()
        .put("preferredName", payload.preferredName)
        .put("birthDate", payload.birthDate)
        .put("genderIdentity", payload.genderIdentity)
    // When the payload has no referral code, referralCode is left out of the body instead of being
    // sent as null.
    if (payload.referralCode != null) {
        body.put("referralCode", payload.referralCode)
    }

    ZunoApiClient.supportRequest(
        accessToken = accessToken,
        method = "PATCH",
        path = "account/onboarding",
        body = body
    )
}
