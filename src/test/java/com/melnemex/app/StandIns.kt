package com.melnemex.app

import com.melnemex.standin.VideoSiteStandIn
import com.melnemex.standin.ZunoApiStandIn
import android.content.Context
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.data.repository.ZunoRepositoryProvider
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory

/**
 * Starts the API and video-site stand-ins once, points the app's settings at them and gives
 * HttpURLConnection the Android-like handler (Android's accepts PATCH, the desktop JDK's refuses it).
 */
object StandIns {
    val videoSite: VideoSiteStandIn by lazy {
        VideoSiteStandIn().start().also {
            System.setProperty("zuno.search.origin", it.origin)
            System.setProperty("zuno.suggest.origin", it.origin)
        }
    }

    val api: ZunoApiStandIn by lazy {
        videoSite
        runCatching {
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        }
        ZunoApiStandIn().start().also { System.setProperty("zuno.api.base_url", it.baseUrl) }
    }

    /**
     * Signs in by e-mail code and completes onboarding, as a returning user is. The app's
     * repositories live for the process and keep the application they were made with, so they are
     * dropped first: each test has an application of its own.
     */
    fun signIn(context: Context, email: String, name: String, server: ZunoApiStandIn = api) = runBlocking {
        api
        listOf("libraryRepository", "userPlaylistRepository", "playbackHistoryRepository").forEach {
            ZunoRepositoryProvider::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
        }
        val auth = ZunoAuthRepository(context)
        val challenge = auth.requestEmailOtp(email)
        auth.verifyEmailOtp(challenge.challengeId, lastCode(email, server))
        auth.completeCurrentOnboarding(name, "1990-05-01", "PREFER_NOT_TO_SAY")
    }

    /**
     * A second API stand-in whose users all have a membership; only tests use it, by pointing the
     * API setting at it.
     */
    val paidApi: ZunoApiStandIn by lazy {
        api
        object : ZunoApiStandIn() {
            override fun entitlement() = JSONObject().put("allowed", true).put("type", "SUBSCRIPTION")
                .put("subscriptionSummary", JSONObject().put("hasPaidPlan", true).put("remainingSeconds", 86_400))
        }.start()
    }

    /** The code of the last sign-in e-mail the stand-in sent to this address. */
    fun lastCode(email: String, server: ZunoApiStandIn = api): String = server.log.last { "EMAIL to=$email " in it }
        .substringAfter("Tu código de acceso es ").take(6)
}
