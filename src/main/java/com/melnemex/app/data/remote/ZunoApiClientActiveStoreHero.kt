/*
 * Picks the best active mobile banner from the content service and maps it to a ZunoStoreHero, or
 * returns null.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.remote.ZunoApiClient.orEmpty
import org.json.JSONObject

internal suspend fun activeStoreHeroIo(accessToken: String): ZunoStoreHero? {
    // Non-object entries are skipped; among BANNER items on the MOBILE surface the highest
    // priority wins, the first on ties.
    val active = ZunoApiClient.supportRequest(accessToken, "GET", "content/active", null)
        .optJSONArray("items").orEmpty().mapNotNull { it as? JSONObject }
        .filter { it.optString("type") == "BANNER" && it.optString("surface") == "MOBILE" }
        .maxByOrNull { it.optInt("priority") } ?: return null
    // Blank text fields become null, and an absent ctaAction reads as NONE.
    return ZunoStoreHero(active.optString("campaignId"), active.optString("mediaUrl").ifBlank { null },
        active.optString("title").ifBlank { null }, active.optString("body").ifBlank { null },
        active.optString("ctaLabel").ifBlank { null }, active.optString("ctaAction", "NONE"),
        active.optString("ctaValue").ifBlank { null }, active.optInt("priority"), active.optString("endsAt").ifBlank { null })
}
