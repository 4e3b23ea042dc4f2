/*
 * Fetches the account referral summary and hands the JSON to referralSummaryFromJson.
 */
package com.melnemex.app.data.remote

internal suspend fun referralSummaryIo(accessToken: String): ZunoReferralSummary =
    ZunoApiClient.referralSummaryFromJson(ZunoApiClient.supportRequest(accessToken, "GET", "account/referral", null))
