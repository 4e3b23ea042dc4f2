/*
 * Fetches the mobile branding configuration with a GET that sends no Authorization header, on the
 * IO dispatcher, and maps the response's data object into a ZunoBrandingConfig for the splash,
 * player loading and onboarding screens. A missing data, splash or playerLoading object throws,
 * while missing optional fields fall back to defaults.
 */
package com.melnemex.app.data.remote

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getBrandingIo(): ZunoBrandingConfig = withContext(Dispatchers.IO) {
    val url = URL("${ZunoApiClient.BASE_URL}config/branding?surface=MOBILE")
    val connection = url.openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "GET"
        connection.connectTimeout = 8000
        connection.readTimeout = 8000

        // Reading inputStream throws an IOException on an error status, so non-2xx responses fail
        // here, and finally still disconnects.
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val data = JSONObject(response).getJSONObject("data")
        val splash = data.getJSONObject("splash")
        val playerLoading = data.getJSONObject("playerLoading")
        // Onboarding is optional, and the empty fallback object makes its fields null and
        // disabled.
        val onboardingZumi = data.optJSONObject("onboardingZumi") ?: JSONObject()
        // Non-https URLs and blank revisions become null, and durations default to 5000 ms and are
        // clamped, so 500 becomes 1000 and 60000 becomes 30000.
        ZunoBrandingConfig(
            revision = data.optInt("revision"),
            splashAssetRevision = splash.optString("assetRevision").takeIf { it.isNotBlank() },
            splashEnabled = splash.optBoolean("enabled"),
            splashUrl = splash.optString("url").takeIf { it.startsWith("https://") },
            playerLoadingAssetRevision = playerLoading.optString("assetRevision").takeIf { it.isNotBlank() },
            playerLoadingEnabled = playerLoading.optBoolean("enabled"),
            playerLoadingUrl = playerLoading.optString("url").takeIf { it.startsWith("https://") },
            splashDisplayDurationMs = splash.optLong("displayDurationMs", 5000L).coerceIn(1000L, 30000L),
            splashAction = ZunoApiClient.actionFromJson(splash.optJSONObject("action")),
            playerLoadingDisplayDurationMs = playerLoading.optLong("displayDurationMs", 5000L).coerceIn(1000L, 30000L),
            playerLoadingAction = ZunoApiClient.actionFromJson(playerLoading.optJSONObject("action")),
            onboardingAssetRevision = onboardingZumi.optString("assetRevision").takeIf { it.isNotBlank() },
            onboardingEnabled = onboardingZumi.optBoolean("enabled"),
            onboardingUrl = onboardingZumi.optString("url").takeIf { it.startsWith("https://") }
        )
    } finally {
        connection.disconnect()
    }
}
