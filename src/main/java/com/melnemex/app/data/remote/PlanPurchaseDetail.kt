/*
 * Fetches one plan purchase from the commerce history by payment id and flattens the response,
 * including its optional plan and subscription objects, into a single ZunoPlanPurchaseDetail.
 */
package com.melnemex.app.data.remote

internal suspend fun planPurchaseDetailIo(accessToken: String, paymentId: String): ZunoPlanPurchaseDetail {
    val json = ZunoApiClient.supportRequest(accessToken, "GET", "store/commerce/history/PLAN/$paymentId", null)
    val plan = json.optJSONObject("plan")
    val subscription = json.optJSONObject("subscription")
    return ZunoPlanPurchaseDetail(
        reference = json.optString("reference", paymentId),
        planName = plan?.optString("name")?.takeIf { it.isNotBlank() } ?: "Plan ZUNO",
        planCode = plan?.optString("code")?.takeIf { it.isNotBlank() },
        durationDays = plan?.takeIf { it.has("durationDays") }?.optInt("durationDays"),
        purchasedAt = json.optString("createdAt").takeIf { it.isNotBlank() },
        amountCop = json.optString("amountCop").takeIf { it.isNotBlank() },
        paymentStatus = json.optString("paymentStatus"),
        subscriptionStatus = subscription?.optString("status")?.takeIf { it.isNotBlank() },
        validFrom = subscription?.optString("validFrom")?.takeIf { it.isNotBlank() },
        validUntil = subscription?.optString("validUntil")?.takeIf { it.isNotBlank() },
        coinsEarned = json.optInt("coinsEarned"),
        rewardApplied = json.optBoolean("rewardApplied"),
        rewardReversed = json.optBoolean("rewardReversed")
    )
}
