package com.melnemex.app

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import com.melnemex.app.data.ZunoPendingActionStore
import com.melnemex.app.data.remote.ZunoAction
import com.melnemex.app.data.remote.ZunoActionType
import com.melnemex.app.data.repository.ZunoNotificationsRepository
import com.melnemex.app.data.repository.ZunoTechnicalIncidentRepository
import com.melnemex.app.engine.GeckoEngine
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.MelneMexLifecycleDiagnostics
import com.melnemex.app.engine.MelneMexMediaService
import com.melnemex.app.engine.MelneMexPlaybackContinuation
import com.melnemex.app.engine.MelneMexPlaybackDiagnostics
import com.melnemex.app.ui.theme.MelneMexTheme
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * The first instance gets 1, and each recreated activity gets the next id.
     */
    private val diagnosticActivityInstanceId = ACTIVITY_INSTANCE_IDS.incrementAndGet()
    private var openPlayerRequest by mutableStateOf(0)
    private var nativeSplashStartedAtMs = 0L
    private var nativeSplashReleased by mutableStateOf(false)
    private var lastResumeDiagnosticSignature: String? = null

    private fun updateSystemBarsForOrientation(orientation: Int) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // In landscape the bars are hidden, and a swipe brings them back only temporarily.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateSystemBarsForOrientation(newConfig.orientation)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent then returns the latest intent rather than the launch one.
        setIntent(intent)
        consumePushIntent(intent)
        if (intent.action == "com.melnemex.app.OPEN_ZUNO_PLAYER") {
            // A counter rather than a flag, so each repeated request is a new state value and
            // triggers recomposition.
            openPlayerRequest += 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val startedAt = SystemClock.elapsedRealtime()
        nativeSplashStartedAtMs = startedAt
        MelneMexLifecycleDiagnostics.recordNativeSplashStarted(diagnosticActivityInstanceId)
        Log.d(TAG, "APP_ONCREATE_START")
        val splashScreen = installSplashScreen()
        // Keep the native splash visible until the hold period has elapsed.
        splashScreen.setKeepOnScreenCondition {
            // Polled by the splash library until it returns false, so the splash stays up for 2560
            // ms after onCreate began.
            SystemClock.elapsedRealtime() - startedAt < NATIVE_SPLASH_HOLD_MS
        }
        // Runs once the hold ends and reports how long the splash was actually up. Setting
        // nativeSplashReleased lets the Compose gate react to the release.
        splashScreen.setOnExitAnimationListener { splashProvider ->
            MelneMexLifecycleDiagnostics.recordNativeSplashReleased(
                diagnosticActivityInstanceId,
                SystemClock.elapsedRealtime() - nativeSplashStartedAtMs,
            )
            splashProvider.remove()
            nativeSplashReleased = true
        }
        // The splash is installed before super.onCreate, as the splash library requires.
        super.onCreate(savedInstanceState)
        consumePushIntent(intent)
        startService(Intent(this, MelneMexMediaService::class.java))

        enableEdgeToEdge()
        updateSystemBarsForOrientation(resources.configuration.orientation)
        setContent {
            MelneMexTheme {
                ZunoStartupGate(
                    openPlayerRequest,
                    nativeSplashReleased,
                    diagnosticActivityInstanceId,
                )
            }
        }
        Log.d(TAG, "APP_ONCREATE_MS value=${SystemClock.elapsedRealtime() - startedAt}")
    }

    private fun consumePushIntent(data: Intent?) {
        data?.getStringExtra(EXTRA_PUSH_NOTIFICATION_ID)?.takeIf { it.isNotBlank() }?.let { notificationId ->
            lifecycleScope.launch {
                // A failed mark-read is dropped and does not affect the push action.
                runCatching {
                    ZunoNotificationsRepository(this@MainActivity).markRead(notificationId)
                }
            }
        }
        val raw = data?.getStringExtra(EXTRA_PUSH_ACTION)?.trim().orEmpty()
        val normalized = raw.uppercase(Locale.ROOT)
        // Only the code part is upper-cased, while the value keeps its original case:
        // "store_product:Ab12" gives code STORE_PRODUCT and value "Ab12".
        val code = normalized.substringBefore(':')
        // With no colon or nothing after it, value is null, so STORE_CATEGORY and STORE_PRODUCT
        // fall back to HOME.
        val value = raw.substringAfter(':', "").trim().takeIf { it.isNotEmpty() }
        // Any unrecognised or empty code also ends as the HOME section, so an action is saved on
        // every call.
        val action = when (code) {
            "STORE_CATEGORY" -> value?.let { ZunoAction(ZunoActionType.STORE_CATEGORY, it) }
            "STORE_PRODUCT" -> value?.let { ZunoAction(ZunoActionType.STORE_PRODUCT, it) }
            "STORE", "STORE_HOME" -> ZunoAction(ZunoActionType.STORE_HOME)
            "HOME" -> ZunoAction(ZunoActionType.APP_SECTION, "HOME")
            "PROFILE" -> ZunoAction(ZunoActionType.APP_SECTION, "PROFILE")
            "NOTIFICATIONS" -> ZunoAction(ZunoActionType.APP_SECTION, "NOTIFICATIONS")
            else -> null
        } ?: ZunoAction(ZunoActionType.APP_SECTION, "HOME")
        ZunoPendingActionStore.save(this, action)
        // Stripping the extras means a later pass over this same Intent finds no notification id
        // to mark read again.
        data?.removeExtra(EXTRA_PUSH_ACTION)
        data?.removeExtra(EXTRA_PUSH_NOTIFICATION_ID)
    }

    override fun onResume() {
        // Taken before super.onResume so changes made during the resume callbacks show up in the
        // before/after comparison.
        val beforeIdentity = GeckoEngine.currentPlaybackIdentity()
        val beforeGecko = GeckoMediaBridge.state
        val beforeContinuation = MelneMexPlaybackContinuation.snapshot()
        super.onResume()
        lifecycleScope.launch {
            try {
                ZunoTechnicalIncidentRepository(this@MainActivity).flushPending("activity_resume")
            } catch (e: CancellationException) {
                // Rethrown so cancelling lifecycleScope still stops the coroutine instead of being
                // swallowed below.
                throw e
            } catch (e: Exception) {
                // Flushing pending incidents is best-effort.
            }
        }
        GeckoMediaBridge.state.also {
            MelneMexPlaybackDiagnostics.record(
                "ACTIVITY_RESUMED",
                "mediaId=${it.mediaId} generation=${it.generation}",
            )
        }
        val afterIdentity = GeckoEngine.currentPlaybackIdentity()
        val afterGecko = GeckoMediaBridge.state
        val afterContinuation = MelneMexPlaybackContinuation.snapshot()
        val signature = MelneMexLifecycleDiagnostics.activityResumeSignature(
            beforeIdentity,
            beforeGecko,
            beforeContinuation,
            afterIdentity,
            afterGecko,
            afterContinuation,
        )
        // Details are recorded only when the combined state differs from the previous resume of
        // this activity instance.
        if (signature != lastResumeDiagnosticSignature) {
            lastResumeDiagnosticSignature = signature
            MelneMexLifecycleDiagnostics.activityResumeDetails(
                diagnosticActivityInstanceId,
                beforeIdentity,
                beforeGecko,
                beforeContinuation,
                afterIdentity,
                afterGecko,
                afterContinuation,
            ).also {
                MelneMexPlaybackDiagnostics.record("ACTIVITY_RESUME_IDENTITY", it)
            }
        }
    }

    override fun onPause() {
        // Recorded before super.onPause so the logged state precedes any pause callbacks.
        GeckoMediaBridge.state.also {
            MelneMexPlaybackDiagnostics.record(
                "ACTIVITY_PAUSED",
                "mediaId=${it.mediaId} generation=${it.generation}",
            )
        }
        super.onPause()
    }

    companion object {
        const val EXTRA_PUSH_ACTION = "zuno_push_action"
        const val EXTRA_PUSH_NOTIFICATION_ID = "zuno_push_notification_id"
        private const val TAG = "MelneMexStartup"
        private const val NATIVE_SPLASH_EXIT_MS = 440L
        private const val NATIVE_SPLASH_TOTAL_MS = 3000L
        /**
         * 3000 - 440 = 2560 ms of hold, leaving the exit animation to fill out roughly the 3000 ms
         * total.
         */
        private const val NATIVE_SPLASH_HOLD_MS = NATIVE_SPLASH_TOTAL_MS - NATIVE_SPLASH_EXIT_MS
        private val ACTIVITY_INSTANCE_IDS = AtomicLong()
    }

}
