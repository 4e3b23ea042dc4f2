package com.melnemex.app

import com.melnemex.standin.ZunoApiStandIn
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory

/**
 * Starts the API stand-in once, points the app's API setting at it and gives HttpURLConnection the
 * Android-like handler (Android's accepts PATCH, the desktop JDK's refuses it).
 */
object StandIns {
    val api: ZunoApiStandIn by lazy {
        runCatching {
            @Suppress("DEPRECATION")
            URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient()))
        }
        ZunoApiStandIn().start().also { System.setProperty("zuno.api.base_url", it.baseUrl) }
    }

    /** The code of the last sign-in e-mail the stand-in sent to this address. */
    fun lastCode(email: String): String = api.log.last { "EMAIL to=$email " in it }
        .substringAfter("Tu código de acceso es ").take(6)
}
