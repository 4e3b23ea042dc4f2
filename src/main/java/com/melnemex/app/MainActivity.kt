/*
 * Hosts the app's single activity and the Compose screens it shows, from the launch splash through
 * the profile gate to the sectioned shell with home search, player and mini player. MainActivity
 * turns push-notification extras into an action saved in ZunoPendingActionStore, which the shell
 * consumes on its next ON_RESUME. It also bumps a counter that switches the shell to the player.
 * ZunoStartupGate keeps the startup state in remembered MutableState objects and hands them to
 * resolveProfileGate, which writes the gate result back into them; a counter key restarts that
 * resolution. The shell and player subscribe to process-wide bridges (media, queue,
 * recommendations, connectivity) in DisposableEffects tied to their time in composition.
 */
package com.melnemex.app

import android.content.Intent
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melnemex.app.data.ZunoBrandingStore
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoReleaseCheck
import com.melnemex.app.data.remote.ZunoRemoteProfile
import com.melnemex.app.data.remote.isRetryableProfileFailure
import com.melnemex.app.data.remote.onboardingReadyAfterProfileRefresh
import com.melnemex.app.data.remote.profileRetryDelayMillis
import com.melnemex.app.data.remote.shouldShowProfileCompletionCard
import com.melnemex.app.data.remote.zunoHomeGreeting
import com.melnemex.app.data.remote.zunoPositiveGreetingMessages
import com.melnemex.app.data.remote.zunoStartupGreeting
import com.melnemex.app.data.ZunoPresenceManager
import com.melnemex.app.data.repository.PlaybackEntitlementGate
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.ui.ConnectivityListener
import com.melnemex.app.ui.ConnectivityMonitorDisposable
import com.melnemex.app.ui.NotificationActionHandler
import com.melnemex.app.ui.OpenNotificationsAction
import com.melnemex.app.ui.PlaybackAuthorizationDisposable
import com.melnemex.app.ui.HomeWelcomeDialog
import com.melnemex.app.ui.ZunoBrand
import com.melnemex.app.ui.ZunoConnectivityMonitor
import com.melnemex.app.ui.ZunoNotificationsScreen
import com.melnemex.app.ui.ZunoOnboardingScreen
import com.melnemex.app.ui.ZunoProfileCompletionCoordinator
import com.melnemex.app.ui.ZunoProfileCompletionDialog
import kotlinx.coroutines.delay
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
import com.melnemex.app.data.repository.ZunoTechnicalReportRepository
import com.melnemex.app.engine.GeckoEngine
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.MelneMexLifecycleDiagnostics
import com.melnemex.app.engine.MelneMexMediaService
import com.melnemex.app.engine.MelneMexPlaybackContinuation
import com.melnemex.app.engine.MelneMexPlaybackDiagnostics
import com.melnemex.app.engine.ZunoTechnicalIncidentDetector
import com.melnemex.app.ui.theme.MelneMexTheme
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch
import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import com.melnemex.app.data.ZunoPlaylistState
import com.melnemex.app.engine.GeckoMediaState
import com.melnemex.app.engine.MelneMexPlaybackContext
import com.melnemex.app.engine.MelneMexPlaybackQueue
import com.melnemex.app.engine.MelneMexUpNextPlanner
import com.melnemex.app.engine.MelneMexUiBridge
import com.melnemex.app.ui.HideLandscapeControls
import com.melnemex.app.ui.LandscapeTapHandler
import com.melnemex.app.ui.MelneMexQueueNoticeState
import com.melnemex.app.ui.OrientationTapHandler
import com.melnemex.app.ui.PlaylistVideoReadyListener
import com.melnemex.app.ui.VideoReadyListenerDisposable
import com.melnemex.app.ui.ZunoFloatingTransportControls
import com.melnemex.app.ui.ZunoLandscapeControls
import com.melnemex.app.ui.ZunoMediaListener
import com.melnemex.app.ui.ZunoMiniPlayerListener
import com.melnemex.app.ui.ZunoMiniPlayerListenerDisposable
import com.melnemex.app.ui.ZunoPlayerConnectivityDisposable
import com.melnemex.app.ui.ZunoPlayerConnectivityListener
import com.melnemex.app.ui.ZunoPlayerMediaDisposable
import com.melnemex.app.ui.ZunoPlayerMediaListener
import com.melnemex.app.ui.ZunoPlayerPanel
import com.melnemex.app.ui.ZunoPlayerStallDisposable
import com.melnemex.app.ui.ZunoPlayerStallListener
import com.melnemex.app.ui.ZunoPlayerVideoReadyListener
import com.melnemex.app.ui.ZunoPlaylistListener
import com.melnemex.app.ui.ZunoQueueListener
import com.melnemex.app.ui.ZunoRecommendationListener
import com.melnemex.app.ui.ZunoThumbnail
import com.melnemex.app.ui.ZunoUpNextDisposable
import com.melnemex.app.ui.ZunoVideoLoadingOverlay
import com.melnemex.app.ui.expireMelneMexQueueNotice
import com.melnemex.app.ui.loadMiniPlayerThumbnail
import com.melnemex.app.ui.scrollToQueueIndex
import com.melnemex.app.ui.showMelneMexQueueNotice
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import com.melnemex.app.data.MelneMexSearchHistory
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoRecommendationItem
import com.melnemex.app.data.ZunoRecommendationState
import com.melnemex.app.data.remote.UserPlaybackProgressRecord
import com.melnemex.app.data.repository.ZunoPlaybackProgressRepository
import com.melnemex.app.data.repository.ZunoRepositoryProvider
import com.melnemex.app.ui.AuthenticatedGreetingCard
import com.melnemex.app.ui.DiscoveryItemContent
import com.melnemex.app.ui.DiscoveryItemContentType
import com.melnemex.app.ui.DiscoveryItemKey
import com.melnemex.app.ui.DiscoveryNullContentType
import com.melnemex.app.ui.ExtraItemContentType
import com.melnemex.app.ui.ExtraItemKey
import com.melnemex.app.ui.ExtraNullContentType
import com.melnemex.app.ui.MoodItemContent
import com.melnemex.app.ui.NativeHomeItemContent
import com.melnemex.app.ui.PlayHistoryItemRoutine
import com.melnemex.app.ui.RecentItemContent
import com.melnemex.app.ui.RecentItemContentType
import com.melnemex.app.ui.RecentItemKey
import com.melnemex.app.ui.RecentNullContentType
import com.melnemex.app.ui.SearchResultsContentTypeSelector
import com.melnemex.app.ui.SearchResultsItemContent
import com.melnemex.app.ui.SearchResultsKeySelector
import com.melnemex.app.ui.SearchResultsLoadMoreCollector
import com.melnemex.app.ui.SearchResultsLoader
import com.melnemex.app.ui.ZunoGenreItemContent
import com.melnemex.app.ui.ZunoGenresContentTypeAt
import com.melnemex.app.ui.ZunoGenresNullContentType
import com.melnemex.app.ui.ZunoGenresKeyAt
import com.melnemex.app.ui.ZunoLibraryScreen
import com.melnemex.app.ui.ZunoStoreScreen
import com.melnemex.app.ui.ZunoProfileScreen
import com.melnemex.app.ui.moreResults
import com.melnemex.app.ui.searchResultsNullContentType
import com.melnemex.app.ui.suggestionsFor
import com.melnemex.app.ui.search.SearchResult
import com.melnemex.app.ui.search.SearchResultsState
import com.melnemex.app.ui.search.SearchResultType
import com.melnemex.app.ui.search.SearchSuggestionState
import com.melnemex.app.ui.search.YouTubeSearchProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The entry activity owns the native splash timing, push-intent parsing and the resume and pause
 * playback diagnostics. It exposes two Compose-observed fields, openPlayerRequest and
 * nativeSplashReleased, which setContent passes into ZunoStartupGate, so changing them from
 * lifecycle callbacks recomposes the gate.
 */
class MainActivity : ComponentActivity() {
    /**
     * Per-instance number from a process-wide counter, so diagnostics can tell apart activities
     * recreated in the same process; the first instance gets 1.
     */
    private val diagnosticActivityInstanceId = ACTIVITY_INSTANCE_IDS.incrementAndGet()
    /**
     * A counter rather than a flag: each OPEN_ZUNO_PLAYER intent produces a new value, so the
     * shell's LaunchedEffect keyed on it fires again even if the user left the player since the
     * last request. Zero means no request yet.
     */
    private var openPlayerRequest by mutableStateOf(0)
    /**
     * Set at the start of onCreate and read by the splash exit listener to report how long the
     * native splash stayed up.
     */
    private var nativeSplashStartedAtMs = 0L
    /**
     * Compose state flipped once the native splash exit listener has run; ZunoStartupGate uses it
     * to choose the Compose splash dismissal delay.
     */
    private var nativeSplashReleased by mutableStateOf(false)
    /**
     * Signature of the last resume that was logged; onResume records identity details only when
     * the signature differs, so back-to-back resumes with the same playback state add a single
     * entry.
     */
    private var lastResumeDiagnosticSignature: String? = null

    /**
     * Landscape hides the status and navigation bars and lets a swipe reveal them briefly; any
     * other orientation shows them again. Called from onCreate for the starting orientation and
     * from onConfigurationChanged for later ones.
     */
    private fun updateSystemBarsForOrientation(orientation: Int) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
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
        // setIntent replaces the stored intent so later getIntent calls see this one; the push
        // extras are then parsed just as they are on a cold start.
        setIntent(intent)
        consumePushIntent(intent)
        // Incrementing the Compose state recomposes ZunoStartupGate with the new value, which
        // reaches ZunoShell and switches it to the PLAYER section.
        if (intent.action == "com.melnemex.app.OPEN_ZUNO_PLAYER") {
            openPlayerRequest += 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // elapsedRealtime is monotonic, so the splash hold check below is not disturbed by
        // wall-clock changes.
        val startedAt = SystemClock.elapsedRealtime()
        nativeSplashStartedAtMs = startedAt
        MelneMexLifecycleDiagnostics.recordNativeSplashStarted(diagnosticActivityInstanceId)
        Log.d(TAG, "APP_ONCREATE_START")
        // installSplashScreen runs before super.onCreate, the order the AndroidX splash screen
        // library expects.
        val splashScreen = installSplashScreen()
        // Keep the native splash visible until the hold period has elapsed.
        splashScreen.setKeepOnScreenCondition {
            // The condition is polled while the splash is up; with NATIVE_SPLASH_HOLD_MS at 2560,
            // the native splash stays until 2.56 s after onCreate started.
            SystemClock.elapsedRealtime() - startedAt < NATIVE_SPLASH_HOLD_MS
        }
        splashScreen.setOnExitAnimationListener { splashProvider ->
            MelneMexLifecycleDiagnostics.recordNativeSplashReleased(
                diagnosticActivityInstanceId,
                SystemClock.elapsedRealtime() - nativeSplashStartedAtMs,
            )
            // The provider is removed at once with no custom exit animation, and then
            // nativeSplashReleased tells the Compose gate that the native splash is gone.
            splashProvider.remove()
            nativeSplashReleased = true
        }
        super.onCreate(savedInstanceState)
        ZunoTechnicalIncidentDetector.install(this)
        // A launch from a notification carries the same extras that onNewIntent handles, so a cold
        // start saves its pending action here, before the shell exists to consume it.
        consumePushIntent(intent)
        // The media service is started on every creation; starting a service that is already
        // running only delivers another start command to it.
        startService(Intent(this, MelneMexMediaService::class.java))

        enableEdgeToEdge()
        // Edge-to-edge is enabled first, and then the bars are hidden or shown for the orientation
        // the activity starts in.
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

    /**
     * Parses the push extras into a ZunoAction, saves it in ZunoPendingActionStore and then
     * removes both extras from the Intent, so another read of the same object finds nothing.
     */
    private fun consumePushIntent(data: Intent?) {
        // A non-blank notification id is marked read in the background; runCatching keeps a
        // network or storage failure from reaching lifecycleScope.
        data?.getStringExtra(EXTRA_PUSH_NOTIFICATION_ID)?.takeIf { it.isNotBlank() }?.let { notificationId ->
            lifecycleScope.launch {
                runCatching {
                    ZunoNotificationsRepository(this@MainActivity).markRead(notificationId)
                }
            }
        }
        // Only the part before ':' is upper-cased for matching, and the value keeps its case. For
        // example, 'store_product:Ab12' gives code STORE_PRODUCT and value 'Ab12'; 'store_product'
        // alone has no value, so that branch yields null.
        val raw = data?.getStringExtra(EXTRA_PUSH_ACTION)?.trim().orEmpty()
        val normalized = raw.uppercase(Locale.ROOT)
        val code = normalized.substringBefore(':')
        val value = raw.substringAfter(':', "").trim().takeIf { it.isNotEmpty() }
        // Every path saves an action. An unknown code, a store code without a value, or an intent
        // with no action extra at all (raw and code are then empty) falls back to the HOME
        // section.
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
        data?.removeExtra(EXTRA_PUSH_ACTION)
        data?.removeExtra(EXTRA_PUSH_NOTIFICATION_ID)
    }

    /**
     * Playback identity, media state and continuation are captured both before and after
     * super.onResume, so the diagnostics show whether resuming changed what is playing.
     */
    override fun onResume() {
        val beforeIdentity = GeckoEngine.currentPlaybackIdentity()
        val beforeGecko = GeckoMediaBridge.state
        val beforeContinuation = MelneMexPlaybackContinuation.snapshot()
        super.onResume()
        // Pending technical reports and incidents are flushed on each resume inside
        // lifecycleScope. The two flushes run in order in one try, so a failure in the first one
        // skips the second.
        lifecycleScope.launch {
            try {
                // Reports queued while offline go out once they are due, like incidents.
                ZunoTechnicalReportRepository(this@MainActivity).flushPending()
                ZunoTechnicalIncidentRepository(this@MainActivity).flushPending("activity_resume")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends when lifecycleScope is cancelled,
                // instead of the cancellation being swallowed by the generic catch below.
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
        // The signature condenses the six snapshots; only a change from the last logged signature
        // triggers the detailed record below.
        val signature = MelneMexLifecycleDiagnostics.activityResumeSignature(
            beforeIdentity,
            beforeGecko,
            beforeContinuation,
            afterIdentity,
            afterGecko,
            afterContinuation,
        )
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
        // The media state is recorded before super.onPause, while the activity is still resumed.
        GeckoMediaBridge.state.also {
            MelneMexPlaybackDiagnostics.record(
                "ACTIVITY_PAUSED",
                "mediaId=${it.mediaId} generation=${it.generation}",
            )
        }
        super.onPause()
    }

    companion object {
        /**
         * Intent extra keys read by consumePushIntent; they are public, so other classes can set
         * them on the intents they build.
         */
        const val EXTRA_PUSH_ACTION = "zuno_push_action"
        const val EXTRA_PUSH_NOTIFICATION_ID = "zuno_push_notification_id"
        private const val TAG = "MelneMexStartup"
        private const val NATIVE_SPLASH_EXIT_MS = 440L
        private const val NATIVE_SPLASH_TOTAL_MS = 3000L
        /**
         * The time left for the exit out of the total splash time: 3000 − 440 = 2560 ms of hold.
         */
        private const val NATIVE_SPLASH_HOLD_MS = NATIVE_SPLASH_TOTAL_MS - NATIVE_SPLASH_EXIT_MS
        /**
         * Shared by every MainActivity instance in the process; incrementAndGet gives each
         * instance a distinct id.
         */
        private val ACTIVITY_INSTANCE_IDS = AtomicLong()
    }

}

/**
 * The app's first screen after the native splash: the branded splash, the release check and the
 * profile gate, then the shell. A required update keeps the shell back until it is dismissed.
 */
@Composable
fun ZunoStartupGate(openPlayerRequest: Int, nativeSplashReleased: Boolean, diagnosticActivityInstanceId: Long) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept for the gate's lifetime. resolveProfileGate begins a request on it with a session key,
    // gets back a generation, and drops any result the coordinator refuses for that key and
    // generation.
    val profileCoordinator = remember { ZunoProfileCompletionCoordinator() }
    val authRepository = remember(context) { ZunoAuthRepository(context) }
    // Starts as true. The delayed effect below, or a tap on a splash that has an action, sets it
    // to false, and nothing sets it back.
    val splashVisible = remember { mutableStateOf(true) }
    // Branding is read once per context: the splash image, its display time and the click action
    // stay fixed for this gate.
    val splash = remember(context) {
        val action = ZunoBrandingStore.splashAction(context)
        ZunoSplashPresentation(
            remoteBitmap = ZunoBrandingStore.splashBitmap(context),
            displayDurationMs = ZunoBrandingStore.splashDisplayDurationMs(context),
            // A tap on a splash with an action leaves the splash for that action: an https page in
            // the browser, anything else for the shell to open.
            clickAction = if (action.type == ZunoActionType.NONE) null else {
                {
                    if (action.type == ZunoActionType.EXTERNAL_HTTPS) {
                        context.startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(action.value)))
                    } else {
                        ZunoPendingActionStore.save(context, action)
                    }
                    splashVisible.value = false
                }
            },
        )
    }
    // Filled by checkReleaseUpdateOnStart; while it is null, the update dialog does not show.
    val update = remember { mutableStateOf<ZunoReleaseCheck?>(null) }
    val updateDismissed = remember { mutableStateOf(false) }
    // updateBusy disables the update button while a download runs; updateError, when set, shows
    // under the release notes and switches the button to the retry label.
    val updateBusy = remember { mutableStateOf(false) }
    val updateError = remember { mutableStateOf<String?>(null) }
    // The profile-gate state written by resolveProfileGate: the loaded profile, the session key
    // and generation of the current request, the gate state and its error message.
    val resolvedProfile = remember { mutableStateOf<ZunoRemoteProfile?>(null) }
    val profileSessionKey = remember { mutableStateOf<String?>(null) }
    val profileGate = remember { mutableStateOf(ZunoProfileGateState.LOADING) }
    val profileRequestGeneration = remember { mutableStateOf(0L) }
    val profileGateMessage = remember { mutableStateOf<String?>(null) }
    // The session key whose completion dialog was dismissed. It survives re-runs of the gate, so a
    // new request for the same session applies the dismissal again.
    val dismissedProfileSessionKey = remember { mutableStateOf<String?>(null) }
    // Incremented to restart the LaunchedEffect keyed on it, which resolves the profile again:
    // after onboarding completes, from the error retry button and when the shell reports a session
    // change.
    val profileGateRun = remember { mutableStateOf(0) }
    // The welcome shows once per start, with one of the messages, when the shell shows signed in.
    val welcomeMessage = remember { zunoPositiveGreetingMessages.random() }
    // Set when the welcome is dismissed. It is remembered in the gate rather than in the shell, so
    // remounting the shell does not bring the welcome back.
    val welcomeClosed = remember { mutableStateOf(false) }

    // Runs once while the gate stays composed; the branding refresh finishes before the release
    // check starts, because both run one after the other in the same coroutine.
    LaunchedEffect(Unit) {
        MelneMexLifecycleDiagnostics.recordComposeSplashStarted(diagnosticActivityInstanceId)
        // Branding and the release check are best effort; a failure leaves the bundled splash and
        // no update offer.
        runCatching { refreshBranding(context) }
        runCatching { checkReleaseUpdateOnStart(context, update) }
    }
    // Keyed on nativeSplashReleased. The first run starts with false; when the exit listener flips
    // it, that run is cancelled and a new one starts, so the dismissal delay is recomputed from
    // the release moment. Only the run that completes records its time.
    LaunchedEffect(nativeSplashReleased) {
        val startedAt = SystemClock.elapsedRealtime()
        delay(ZunoStartupSplashPolicy.dismissalDelayMs(nativeSplashReleased, splash.effectiveDisplayDurationMs))
        splashVisible.value = false
        MelneMexLifecycleDiagnostics.recordComposeSplashReleased(
            diagnosticActivityInstanceId,
            SystemClock.elapsedRealtime() - startedAt,
        )
    }
    // Each new value of profileGateRun cancels any resolution still running and starts a fresh
    // one.
    LaunchedEffect(profileGateRun.value) {
        startProfileGate(
            context,
            profileCoordinator,
            authRepository,
            resolvedProfile,
            profileSessionKey,
            profileGate,
            profileRequestGeneration,
            profileGateMessage,
            dismissedProfileSessionKey,
        )
    }

    val check = update.value
    // The shell mounts only when the coordinator allows it given these four facts. Until then, the
    // when below falls through to the progress indicator, unless the splash, onboarding or error
    // view applies.
    val mountShell = profileCoordinator.shouldMountShell(
        appStarted = !splashVisible.value,
        profileLoading = profileGate.value == ZunoProfileGateState.LOADING,
        updateRequired = check?.updateRequired == true,
        updateDismissed = updateDismissed.value,
    )
    Box(Modifier.fillMaxSize().background(Color(0xFF031817))) {
        // Branch order matters. The splash wins over every gate state, and onboarding and error
        // take the screen even over a shell that was already mounted.
        when {
            splashVisible.value -> ZunoSplash(splash)
            profileGate.value == ZunoProfileGateState.ONBOARDING ->
                ZunoOnboardingScreen(onCompleted = { profileGateRun.value += 1 })
            profileGate.value == ZunoProfileGateState.ERROR -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The message set by resolveProfileGate; orEmpty covers the null it holds outside
                // the error state.
                Text(profileGateMessage.value.orEmpty(), color = Color.White)
                Button(
                    onClick = { profileGateRun.value += 1 },
                    modifier = Modifier.padding(top = 16.dp),
                    content = ComposableSingletonsMainActivity.retryLabel,
                )
            }
            mountShell -> {
                // The trailing lambda is the shell's session-change hook; it runs the profile gate
                // again.
                ZunoShell(context, openPlayerRequest, resolvedProfile.value?.preferredName) { profileGateRun.value += 1 }
                // Keyed on Unit inside this branch, so it runs each time the shell branch enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) { profileCoordinator.noteShellMounted() }
                val profile = resolvedProfile.value
                val key = profileSessionKey.value
                val generation = profileRequestGeneration.value
                // The completion dialog takes precedence, and the welcome appears only when the
                // coordinator declines the dialog. key and generation are captured now, so the
                // callbacks act on the request this dialog was shown for.
                if (profile != null && profileCoordinator.shouldShowModal(key, generation, profile, shouldShowProfileCompletionCard(profile))) {
                    // On save, the saved profile replaces the resolved one before the dismissal,
                    // so the shell receives the saved preferredName. Both paths record the key as
                    // dismissed only when the coordinator accepts the dismissal.
                    ZunoProfileCompletionDialog(
                        profile = profile,
                        requestGeneration = generation,
                        isRequestCurrent = { profileCoordinator.isCurrent(key, it) },
                        onDismiss = {
                            if (profileCoordinator.dismiss(key, generation)) dismissedProfileSessionKey.value = key
                        },
                        onSaved = { saved ->
                            resolvedProfile.value = saved
                            if (profileCoordinator.dismiss(key, generation)) dismissedProfileSessionKey.value = key
                        },
                    )
                } else if (profile != null && !welcomeClosed.value) {
                    // Greets by the profile's preferred name with the message picked when the gate
                    // started; onVisible does nothing.
                    HomeWelcomeDialog(
                        greeting = zunoStartupGreeting(profile.preferredName),
                        positiveMessage = welcomeMessage,
                        onVisible = {},
                        onDismiss = { welcomeClosed.value = true },
                    )
                }
            }
            else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
        }
    }
    // Shown for any available update that has not been dismissed, once the splash is gone. An
    // optional update closes on an outside tap or on the later button. A required one ignores
    // dismiss requests and has no dismiss button, so only the update button remains.
    if (check != null && check.updateAvailable && !updateDismissed.value && !splashVisible.value) {
        AlertDialog(
            onDismissRequest = { if (!check.updateRequired) updateDismissed.value = true },
            title = { Text(if (check.updateRequired) "Actualización necesaria" else "Actualización disponible") },
            text = {
                Column {
                    Text("ZUNO ${check.latestVersionName} está lista para instalar.")
                    check.releaseNotes?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
                    updateError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp)) }
                }
            },
            confirmButton = {
                Button(
                    onClick = { scope.launch { downloadAndInstallUpdate(context, check, updateBusy, updateError) } },
                    enabled = !updateBusy.value,
                    content = if (updateError.value != null) {
                        // After a failed download the button shows the shared retry label;
                        // otherwise its text follows updateBusy.
                        ComposableSingletonsMainActivity.retryLabel
                    } else {
                        { Text(if (updateBusy.value) "Descargando…" else "Actualizar") }
                    },
                )
            },
            dismissButton = if (check.updateRequired) null else {
                {
                    TextButton(
                        onClick = { updateDismissed.value = true },
                        content = ComposableSingletonsMainActivity.laterLabel,
                    )
                }
            },
        )
    }
}

/**
 * The branded splash: the remote splash image when branding has one, else the bundled brand.
 */
@Composable
private fun ZunoSplash(splash: ZunoSplashPresentation) {
    // The whole splash is one click target, enabled only when branding supplied an action.
    Box(
        Modifier.fillMaxSize().clickable(enabled = splash.clickAction != null) { splash.clickAction?.invoke() },
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = splash.remoteBitmap
        if (bitmap != null) {
            // Crop fills the screen while keeping the image's aspect ratio, cutting off the edges
            // that do not fit.
            Image(bitmap.asImageBitmap(), contentDescription = "ZUNO", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            ZunoBrand(iconSize = 96.dp, textSize = MaterialTheme.typography.headlineLarge.fontSize)
        }
    }
}

/**
 * Loads the signed-in user's profile and decides the gate: onboarding when the server still asks
 * for it, the shell when not, an error with a retry when the profile cannot be read. Without a
 * session the shell opens signed out. Transient failures are retried twice.
 */
internal suspend fun resolveProfileGate(
    context: Context,
    profileCoordinator: ZunoProfileCompletionCoordinator,
    authRepository: ZunoAuthRepository,
    resolvedProfile: MutableState<ZunoRemoteProfile?>,
    profileSessionKey: MutableState<String?>,
    profileGate: MutableState<ZunoProfileGateState>,
    profileRequestGeneration: MutableState<Long>,
    profileGateMessage: MutableState<String?>,
    dismissedProfileSessionKey: MutableState<String?>,
) {
    val session = ZunoSessionStore.loadSession(context)
    // Without a session, the coordinator is invalidated, the profile state is cleared and the gate
    // goes straight to READY, which lets the shell open signed out.
    if (session == null) {
        profileCoordinator.invalidate()
        resolvedProfile.value = null
        profileSessionKey.value = null
        profileGate.value = ZunoProfileGateState.READY
        return
    }
    // The key joins the user, session and device ids, for example 'u1|s1|d1'; a change in any of
    // the three counts as a new session for the completion dialog.
    val key = "${session.userId}|${session.sessionId}|${session.deviceId}"
    // begin returns the generation for this request; results are checked later against both the
    // key and the generation.
    val generation = profileCoordinator.begin(key)
    profileSessionKey.value = key
    profileRequestGeneration.value = generation
    profileGateMessage.value = null
    // LOADING while the request runs. On a re-run this also feeds true into mountShell's
    // profileLoading input.
    profileGate.value = ZunoProfileGateState.LOADING
    // A completion dialog dismissed earlier in this session stays dismissed.
    if (dismissedProfileSessionKey.value == key) profileCoordinator.dismiss(key, generation)
    // Counts the retries already made, not the calls; it never goes above 2.
    var attempt = 0
    while (true) {
        try {
            val profile = authRepository.getProfile(session)
            // A refused success, from a superseded key or generation, returns without touching the
            // profile or the gate state.
            if (!profileCoordinator.acceptSuccess(key, generation)) return
            resolvedProfile.value = profile
            // onboardingReadyAfterProfileRefresh decides the outcome: ready opens the shell,
            // otherwise onboarding is shown.
            profileGate.value = if (onboardingReadyAfterProfileRefresh(profile)) {
                ZunoProfileGateState.READY
            } else {
                ZunoProfileGateState.ONBOARDING
            }
            return
        } catch (cancellation: CancellationException) {
            // Rethrown so cancelling the gate's effect ends the loop instead of counting as a
            // failed attempt.
            throw cancellation
        } catch (error: Exception) {
            // Trace: a retryable failure on the first call sets attempt to 1 and waits
            // profileRetryDelayMillis(1). A second sets it to 2 and waits
            // profileRetryDelayMillis(2). A third failure, or any non-retryable one, falls through
            // to the error, so getProfile runs at most three times.
            if (isRetryableProfileFailure(error) && attempt < 2) {
                attempt += 1
                delay(profileRetryDelayMillis(attempt))
                continue
            }
            // As with a success, an error for an outdated request is dropped without any state
            // change.
            if (!profileCoordinator.acceptError(key, generation)) return
            profileGateMessage.value = "No pudimos cargar tu perfil. Revisa tu conexión e inténtalo nuevamente."
            profileGate.value = ZunoProfileGateState.ERROR
            return
        }
    }
}

/**
 * The app shell: its sections, the notifications entry, the player opened from the media
 * notification, and while mounted the heartbeat, connectivity and presence.
 */
@Composable
private fun ZunoShell(context: Context, openPlayerRequest: Int, preferredName: String?, onSessionChanged: () -> Unit) {
    // The current section name. HOME, LIBRARY, STORE, PROFILE, NOTIFICATIONS and PLAYER are
    // handled below; any other value shows the home.
    val zunoSection = remember { mutableStateOf("HOME") }
    // The section the notifications screen returns to when it goes back.
    val sectionBeforeNotifications = remember { mutableStateOf("HOME") }
    // Store navigation targets, filled by NotificationActionHandler and read by ZunoStoreScreen.
    val storeProductTarget = remember { mutableStateOf("") }
    val storeTarget = remember { mutableStateOf("") }
    val playbackEntitlementGate = remember(context) { PlaybackEntitlementGate(context) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Not remembered, so a new action object is built on each recomposition over the same state
    // objects.
    val openNotifications = OpenNotificationsAction(zunoSection, sectionBeforeNotifications)
    val notificationAction = remember {
        NotificationActionHandler(zunoSection, sectionBeforeNotifications, storeProductTarget, storeTarget)
    }
    val scope = rememberCoroutineScope()
    // The home search state lives here rather than in ZunoHome, so it survives switching sections
    // and is shared with the play routine.
    val showNativeHome = remember { mutableStateOf(true) }
    val showNativeResults = remember { mutableStateOf(false) }
    val searchMode = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val suggestionState = remember { mutableStateOf(SearchSuggestionState()) }
    val resultsState = remember { mutableStateOf(SearchResultsState()) }
    // Remote progress and the merged local-plus-remote history; ZunoHome fills them and the play
    // routine reads them.
    val remotePlaybackProgress = remember { mutableStateOf(emptyList<UserPlaybackProgressRecord>()) }
    val mergedPlaybackHistory = remember { mutableStateOf(emptyList<PlaybackHistoryItem>()) }
    // profileAccessNotice shows as an error row outside the profile section, and
    // expiredAccessDialog opens the membership dialog; both are passed to the play routine, which
    // can raise them.
    val profileAccessNotice = remember { mutableStateOf<String?>(null) }
    val expiredAccessDialog = remember { mutableStateOf(false) }
    // The item whose playback is being prepared; while it is non-null, a progress bar shows under
    // the header.
    val zunoTapTransitionItem = remember { mutableStateOf<PlaybackHistoryItem?>(null) }
    // Marks the item as transitioning, then runs the function that PlayHistoryItemRoutine returns
    // in the shell's scope, so the work is cancelled if the shell leaves composition.
    val playItem: (PlaybackHistoryItem) -> Unit = { item ->
        zunoTapTransitionItem.value = item
        scope.launch {
            PlayHistoryItemRoutine(
                item, mergedPlaybackHistory.value, zunoSection, showNativeHome, showNativeResults, searchMode, searchText,
                suggestionState, remotePlaybackProgress, scope, playbackEntitlementGate, context, profileAccessNotice,
                expiredAccessDialog, zunoTapTransitionItem,
            )()
        }
    }

    // One heartbeat per shell mount; failures are ignored.
    LaunchedEffect(Unit) { runCatching { sendHeartbeat(context) } }
    // Skips the initial 0, so mounting the shell does not open the player; each later increment
    // does.
    LaunchedEffect(openPlayerRequest) { if (openPlayerRequest > 0) zunoSection.value = "PLAYER" }
    // Up next: the queue, kept in step with the recommendations, a playlist's items and the media.
    val recommendationVideoId = remember { mutableStateOf("") }
    // Seeded from the current global values, so the first frame has data before any listener
    // fires; queueRevision is a counter handed to the media and queue listeners.
    val recommendations = remember { mutableStateOf(ZunoRecommendationState.getRecommendations()) }
    val queueItems = remember { mutableStateOf(MelneMexPlaybackQueue.getItems()) }
    val queueCurrentIndex = remember { mutableStateOf(MelneMexPlaybackQueue.index()) }
    val queueRevision = remember { mutableStateOf(0) }
    // The four listeners are registered once per shell mount; the returned ZunoUpNextDisposable is
    // the effect's dispose result and is given all four.
    DisposableEffect(Unit) {
        val recommendationListener = ZunoRecommendationListener(recommendationVideoId, recommendations, queueItems, queueCurrentIndex)
        val playlistListener = ZunoPlaylistListener(queueItems, queueCurrentIndex)
        val mediaListener = ZunoMediaListener(queueRevision, queueItems, queueCurrentIndex)
        val queueListener = ZunoQueueListener(queueRevision, queueItems, queueCurrentIndex)
        ZunoRecommendationState.addListener(recommendationListener)
        ZunoPlaylistState.addListener(playlistListener)
        GeckoMediaBridge.addListener(mediaListener)
        MelneMexPlaybackQueue.addListener(queueListener)
        ZunoUpNextDisposable(recommendationListener, playlistListener, mediaListener, queueListener)
    }
    // A playlist result starts with its first video; once that is ready the page is asked for the rest.
    val pendingPlaylistId = remember { mutableStateOf("") }
    val pendingPlaylistFirstVideoId = remember { mutableStateOf("") }
    // The listener receives the pending playlist id and first video id that ZunoHome's playlist
    // callback sets.
    DisposableEffect(Unit) {
        val listener = PlaylistVideoReadyListener(pendingPlaylistId, pendingPlaylistFirstVideoId)
        MelneMexUiBridge.addVideoReadyListener(listener)
        VideoReadyListenerDisposable(listener)
    }
    // Keyed on the gate instance, which is remembered per context. The lambda reads
    // isAuthorizedForNewPlayback when GeckoEngine calls it, not now, so it always sees the gate's
    // latest value.
    DisposableEffect(playbackEntitlementGate) {
        // Every new start asks the gate, which stays closed until an evaluation allows it.
        GeckoEngine.setNewPlaybackAuthorizationProvider { playbackEntitlementGate.isAuthorizedForNewPlayback }
        PlaybackAuthorizationDisposable(playbackEntitlementGate)
    }
    // Evaluated once per gate instance here, and again whenever the profile screen reports a
    // change.
    LaunchedEffect(playbackEntitlementGate) { playbackEntitlementGate.evaluate() }
    DisposableEffect(Unit) {
        val connectivityListener = ConnectivityListener()
        // The monitor is started before the listener is added to it.
        ZunoConnectivityMonitor.start(context)
        ZunoConnectivityMonitor.addListener(connectivityListener)
        ConnectivityMonitorDisposable(connectivityListener)
    }
    // Keyed on the lifecycle owner. Adding an observer to a lifecycle that is already resumed
    // delivers ON_START and ON_RESUME at once, so presence is set and any action saved before the
    // shell mounted, such as from a cold-start push, is consumed on mount.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> ZunoPresenceManager.setForeground(true)
                Lifecycle.Event.ON_STOP -> ZunoPresenceManager.setForeground(false)
                // A push or a notification tap saved the section to open.
                Lifecycle.Event.ON_RESUME -> ZunoPendingActionStore.consume(context)?.let { action ->
                    val value = action.value.orEmpty()
                    // The action becomes the string form NotificationActionHandler takes: a
                    // section name such as 'PROFILE', or 'STORE_PRODUCT:id' and
                    // 'STORE_CATEGORY:id'. Every other type, STORE_HOME included, opens the store.
                    notificationAction(
                        when (action.type) {
                            ZunoActionType.APP_SECTION -> value
                            ZunoActionType.STORE_PRODUCT -> "STORE_PRODUCT:$value"
                            ZunoActionType.STORE_CATEGORY -> "STORE_CATEGORY:$value"
                            else -> "STORE"
                        },
                    )
                }
                else -> Unit
            }
        }
        // A second connectivity listener owned by this effect; it is handed with the observer to
        // the effect's disposable.
        val connectivityListener = ZunoConnectivityListener()
        lifecycleOwner.lifecycle.addObserver(observer)
        ZunoConnectivityMonitor.addListener(connectivityListener)
        ZunoConnectivityDisposable(lifecycleOwner, observer, connectivityListener)
    }

    // The padding keeps the shell clear of the system bars and cutouts while edge-to-edge is on.
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            ZunoBrand()
            TextButton(onClick = openNotifications) { Text("Avisos") }
        }
        if (zunoTapTransitionItem.value != null) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The notice is hidden while the profile section is open, where ZunoProfileScreen receives
        // the same state.
        profileAccessNotice.value?.takeIf { zunoSection.value != "PROFILE" }?.let { notice ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(notice, color = MaterialTheme.colorScheme.error, modifier = Modifier.weight(1f))
                TextButton(onClick = { profileAccessNotice.value = null }) { Text("Cerrar") }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Going back from notifications returns to the remembered section. A library tap
            // replaces the queue with the tapped list, positioned at that item, before playing it.
            when (zunoSection.value) {
                "NOTIFICATIONS" -> ZunoNotificationsScreen(
                    context = context,
                    onBack = { zunoSection.value = sectionBeforeNotifications.value },
                    onAction = { action -> notificationAction(action.orEmpty()) },
                )
                "PLAYER" -> ZunoPlayerScreen(queueItems.value, queueCurrentIndex, playItem)
                "STORE" -> ZunoStoreScreen(storeProductTarget, storeTarget)
                "LIBRARY" -> ZunoLibraryScreen(onItemClick = { item, list ->
                    MelneMexPlaybackQueue.setQueue(list, item.videoId)
                    playItem(item)
                })
                "PROFILE" -> ZunoProfileScreen(profileAccessNotice) {
                    // After the profile screen reports a change, entitlement is evaluated again
                    // and the profile gate runs again.
                    scope.launch { playbackEntitlementGate.evaluate() }
                    onSessionChanged()
                }
                else -> ZunoHome(
                    context, preferredName, showNativeHome, showNativeResults, searchMode, searchText, suggestionState,
                    resultsState, remotePlaybackProgress, mergedPlaybackHistory, playItem,
                ) { result ->
                    pendingPlaylistId.value = result.playlistId
                    // A playlist result records its id and first video id for
                    // PlaylistVideoReadyListener.
                    pendingPlaylistFirstVideoId.value = result.firstVideoId
                }
            }
        }
        // The mini player is left out of the player section, where the full player shows the same
        // item.
        if (zunoSection.value != "PLAYER") ZunoMiniPlayer { zunoSection.value = "PLAYER" }
        NavigationBar {
            // Four tabs; notifications and the player are reached from the header button and the
            // mini player instead.
            listOf("HOME" to "Inicio", "LIBRARY" to "Biblioteca", "STORE" to "Tienda", "PROFILE" to "Perfil").forEach { (section, label) ->
                NavigationBarItem(
                    selected = zunoSection.value == section,
                    onClick = { zunoSection.value = section },
                    icon = {},
                    label = { Text(label) },
                )
            }
        }
    }
    // Raised by the play routine; 'Ver planes' closes it and sends the user to the profile
    // section.
    if (expiredAccessDialog.value) {
        AlertDialog(
            onDismissRequest = { expiredAccessDialog.value = false },
            title = { Text("Membresía requerida") },
            text = { Text("Para reproducir videos necesitas una membresía ZUNO activa.") },
            confirmButton = {
                Button(onClick = {
                    expiredAccessDialog.value = false
                    zunoSection.value = "PROFILE"
                }) { Text("Ver planes") }
            },
            dismissButton = { TextButton(onClick = { expiredAccessDialog.value = false }) { Text("Ahora no") } },
        )
    }
}

/**
 * The home section: the search field with its suggestions and recent searches, the results with
 * their next pages, and otherwise the home rows (greeting, For You, Listen again, discovery, moods,
 * genres). A card runs its search; a result or a history item goes to [playItem].
 */
@Composable
private fun ZunoHome(
    context: Context,
    preferredName: String?,
    showNativeHome: MutableState<Boolean>,
    showNativeResults: MutableState<Boolean>,
    searchMode: MutableState<Boolean>,
    searchText: MutableState<String>,
    suggestionState: MutableState<SearchSuggestionState>,
    resultsState: MutableState<SearchResultsState>,
    remotePlaybackProgress: MutableState<List<UserPlaybackProgressRecord>>,
    mergedPlaybackHistory: MutableState<List<PlaybackHistoryItem>>,
    playItem: (PlaybackHistoryItem) -> Unit,
    onPlaylistResult: (SearchResult) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // Search history is loaded when the home is first composed; addSearch returns the updated
    // list, which replaces it.
    val searchHistory = remember { mutableStateOf(MelneMexSearchHistory.getHistory(context)) }
    // A snapshot read when the home is first composed.
    val recommendations = remember { mutableStateOf(ZunoRecommendationState.getRecommendations()) }
    // Blank queries are ignored. Otherwise it leaves suggestion mode, shows the results view in
    // its loading state and records the query in history before fetching.
    fun runSearch(query: String) {
        val clean = query.trim()
        if (clean.isEmpty()) return
        focusManager.clearFocus()
        searchText.value = clean
        searchMode.value = false
        showNativeHome.value = false
        showNativeResults.value = true
        searchHistory.value = MelneMexSearchHistory.addSearch(context, clean)
        resultsState.value = SearchResultsState(query = clean, loading = true)
        scope.launch {
            // The loader runs on the IO dispatcher, and its result is dropped if another search
            // started meanwhile, checked by query text. For example, searching 'salsa' and then
            // 'rock': a late 'salsa' result sees query 'rock' and is discarded.
            val results = withContext(Dispatchers.IO) { SearchResultsLoader(clean)() }
            if (resultsState.value.query != clean) return@launch
            resultsState.value = SearchResultsState(
                query = clean,
                results = results,
                empty = results.isEmpty(),
                hasMore = YouTubeSearchProvider.hasMore(clean),
            )
        }
    }
    // Snapshots the state for the page request and marks loadingMore; a page that arrives after
    // the query changed is dropped.
    fun loadMore() {
        val state = resultsState.value
        resultsState.value = state.copy(loadingMore = true)
        scope.launch {
            // distinctBy keeps the first occurrence: with results [a, b] and a page [b, c], the
            // list becomes [a, b, c].
            val more = withContext(Dispatchers.IO) { moreResults(state) }
            val current = resultsState.value
            if (current.query != state.query) return@launch
            // A later page may repeat a result; the list keys rows by id.
            resultsState.value = current.copy(
                results = (current.results + more).distinctBy { it.videoId },
                loadingMore = false,
                hasMore = YouTubeSearchProvider.hasMore(state.query),
            )
        }
    }
    // A playlist result plays its first video, and firstVideoId falls back to videoId when blank.
    // Duration and position start at 0, and lastPlayedAt is the current time.
    fun itemOf(result: SearchResult) = PlaybackHistoryItem(
        videoId = result.firstVideoId.ifBlank { result.videoId },
        title = result.title,
        artist = result.channel,
        thumbnailUrl = result.thumbnailUrl,
        videoUrl = result.videoUrl,
        durationMs = 0L,
        positionMs = 0L,
        lastPlayedAt = System.currentTimeMillis(),
    )
    // A playlist hands itself to onPlaylistResult, a video in the results view replaces the queue,
    // and a For You card plays without touching the queue; in every case the item then plays.
    val playResult: (SearchResult) -> Unit = { result ->
        val item = itemOf(result)
        if (result.resultType == SearchResultType.PLAYLIST) {
            onPlaylistResult(result)
        } else if (showNativeResults.value) {
            // A video result is queued ahead of the other results shown, in the planner's order.
            val others = resultsState.value.results.filter { it.resultType != SearchResultType.PLAYLIST }.map(::itemOf)
            // Playlist results are left out of the queue, and the tapped video is passed as the
            // current id.
            MelneMexPlaybackQueue.setQueue(MelneMexUpNextPlanner.fromSearch(item, others), item.videoId)
        }
        playItem(item)
    }

    // Builds the Listen again data once per home mount: local history first, then remote history
    // mapped to PlaybackHistoryItem. Remote failures yield empty lists, so the row falls back to
    // local items.
    LaunchedEffect(Unit) {
        val local = ZunoRepositoryProvider.history(context).getHistory()
        val progress = ZunoPlaybackProgressRepository(context)
        remotePlaybackProgress.value = runCatching { progress.getProgress() }.getOrDefault(emptyList())
        // A negative duration or position is clamped to 0, and a lastPlayedAt that fails to parse
        // as an ISO-8601 instant becomes 0, which sorts that entry last.
        val remote = runCatching { progress.getHistory() }.getOrDefault(emptyList()).map {
            PlaybackHistoryItem(
                videoId = it.contentId,
                title = it.title.orEmpty(),
                artist = "",
                thumbnailUrl = it.thumbnailUrl.orEmpty(),
                videoUrl = "https://www.youtube.com/watch?v=${it.contentId}",
                durationMs = it.durationMs.coerceAtLeast(0L),
                positionMs = it.lastPositionMs.coerceAtLeast(0L),
                lastPlayedAt = runCatching { java.time.Instant.parse(it.lastPlayedAt).toEpochMilli() }.getOrDefault(0L),
            )
        }
        // This device's own entry wins for a video both know.
        mergedPlaybackHistory.value = (local + remote).distinctBy { it.videoId }.sortedByDescending { it.lastPlayedAt }
    }
    // Keyed on text and mode, so each keystroke cancels the running fetch and restarts the 250 ms
    // wait; typing 'sal' quickly fetches suggestions only for 'sal'. Leaving search mode or
    // clearing the text returns early without clearing the old suggestions.
    LaunchedEffect(searchText.value, searchMode.value) {
        val query = searchText.value
        if (!searchMode.value || query.isBlank()) return@LaunchedEffect
        delay(250)
        suggestionState.value = SearchSuggestionState(query = query, loading = true)
        val suggestions = withContext(Dispatchers.IO) { suggestionsFor(query) }
        suggestionState.value = SearchSuggestionState(query = query, suggestions = suggestions)
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Typing in the field or focusing it enters search mode; the keyboard's search action
            // runs the search.
            OutlinedTextField(
                value = searchText.value,
                onValueChange = {
                    searchText.value = it
                    searchMode.value = true
                },
                modifier = Modifier.weight(1f).onFocusChanged { if (it.isFocused) searchMode.value = true },
                placeholder = { Text("Buscar canciones, artistas o listas") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { runSearch(searchText.value) }),
            )
            if (searchMode.value || showNativeResults.value) {
                // Cancel clears the text and focus, leaves search and results, and returns to the
                // home rows.
                TextButton(onClick = {
                    focusManager.clearFocus()
                    searchText.value = ""
                    searchMode.value = false
                    showNativeResults.value = false
                    showNativeHome.value = true
                }) { Text("Cancelar") }
            }
        }
        when {
            searchMode.value -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                // With blank text, the recent searches show, keyed by the search string itself;
                // otherwise the current suggestions show.
                if (searchText.value.isBlank()) {
                    val history = searchHistory.value
                    if (history.isNotEmpty()) item { ZunoHomeHeader("Búsquedas recientes") }
                    items(
                        history.size,
                        key = ExtraItemKey({ it!! }, history),
                        contentType = ExtraItemContentType(ExtraNullContentType, history),
                    ) { index ->
                        ZunoSearchLine(history[index]) { runSearch(history[index]) }
                    }
                } else {
                    val suggestions = suggestionState.value.suggestions
                    items(suggestions.size) { index -> ZunoSearchLine(suggestions[index]) { runSearch(suggestions[index]) } }
                }
            }
            showNativeResults.value -> {
                val state = resultsState.value
                val results = state.results
                val listState = rememberLazyListState()
                // Result rows are keyed by videoId.
                val keys = SearchResultsKeySelector(results) { it.videoId }
                val contentTypes = SearchResultsContentTypeSelector(results, searchResultsNullContentType)
                val resultContent = SearchResultsItemContent(results, playResult)
                // remember(listState) keeps one flow per list state across recompositions. The
                // flow is true once the last visible index reaches the second-to-last item: with
                // 20 items, index 18 or 19. An empty list gives 0 >= -2, which is also true.
                val nearEnd = remember(listState) {
                    snapshotFlow {
                        val layout = listState.layoutInfo
                        (layout.visibleItemsInfo.lastOrNull()?.index ?: 0) >= layout.totalItemsCount - 2
                    }
                }
                // The collector receives the current state and the near-end flow, and calls
                // loadMore.
                SearchResultsLoadMoreCollector(state, nearEnd) { loadMore() }
                LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                    // Loading shows a spinner and an empty result shows a message with the query;
                    // otherwise the rows show, plus a spinner while the next page loads.
                    when {
                        state.loading -> item { CircularProgressIndicator(Modifier.padding(24.dp)) }
                        state.empty -> item {
                            Text("No encontramos resultados para \"${state.query}\".", color = Color.White, modifier = Modifier.padding(vertical = 24.dp))
                        }
                        else -> {
                            items(results.size, key = keys, contentType = contentTypes, itemContent = resultContent)
                            if (state.loadingMore) item { CircularProgressIndicator(Modifier.padding(16.dp)) }
                        }
                    }
                }
            }
            else -> ZunoHomeRows(
                preferredName,
                recommendations.value,
                mergedPlaybackHistory.value,
                onResult = playResult,
                onHistoryItem = playItem,
                onSearch = ::runSearch,
            )
        }
    }
}


/** The discovery cards: a label and the search it runs. */
private val ZUNO_DISCOVERIES = listOf(
    "Top Colombia" to "top colombia",
    "Global" to "global",
    "Latino" to "latino",
    "Mixes" to "mix",
    "Diciembre para bailar" to "diciembre",
)

/**
 * Mood cards, each a label and a card colour; MoodItemContent receives them together with
 * onSearch.
 */
private val ZUNO_MOODS = listOf(
    "Para bailar" to Color(0xFFFF8A65),
    "Romántica" to Color(0xFFF06292),
    "Fiesta" to Color(0xFFFFD54F),
    "Relajante" to Color(0xFF4DD0E1),
    "Entrenar" to Color(0xFFAED581),
    "Nostalgia" to Color(0xFFBA68C8),
)

/**
 * Genre names; each is keyed by its name and handed to onSearch through ZunoGenreItemContent.
 */
private val ZUNO_GENRES = listOf(
    "Pop", "Vallenato", "Popular", "Regional Mexicano", "Salsa", "Merengue",
    "Rock", "Cristiana", "Reggaetón", "Bachata", "Hip Hop / Rap", "Electrónica",
)

/**
 * Builds the home rows. For You and Listen again are left out when their lists are empty, while
 * the greeting, discovery, moods and genres always show. Genres are direct items of the column,
 * not a nested row.
 */
@Composable
private fun ZunoHomeRows(
    preferredName: String?,
    recommendations: List<ZunoRecommendationItem>,
    history: List<PlaybackHistoryItem>,
    onResult: (SearchResult) -> Unit,
    onHistoryItem: (PlaybackHistoryItem) -> Unit,
    onSearch: (String) -> Unit,
) {
    // Recommendations become SearchResult values, so a tap goes through playResult; a blank
    // videoUrl is replaced by a YouTube watch URL built from the videoId.
    val forYou = recommendations.map {
        SearchResult(it.videoId, it.title, it.artist, "", it.thumbnailUrl, videoUrl = it.videoUrl.ifBlank { "https://www.youtube.com/watch?v=${it.videoId}" })
    }
    val forYouContent = NativeHomeItemContent(forYou, onResult)
    val recentContent = RecentItemContent(history, onHistoryItem)
    val discoveryContent = DiscoveryItemContent(ZUNO_DISCOVERIES) { _, query -> onSearch(query) }
    val moodContent = MoodItemContent(ZUNO_MOODS, onSearch)
    val genreContent = ZunoGenreItemContent(ZUNO_GENRES, onSearch)
    val rowSpacing = Arrangement.spacedBy(12.dp)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { AuthenticatedGreetingCard(zunoHomeGreeting(preferredName), "Tu música te espera.", Modifier.fillMaxWidth()) }
        if (forYou.isNotEmpty()) {
            item { ZunoHomeHeader("Para ti") }
            item { LazyRow(horizontalArrangement = rowSpacing) { items(forYou.size, key = { forYou[it].videoId }, itemContent = forYouContent) } }
        }
        if (history.isNotEmpty()) {
            item { ZunoHomeHeader("Escuchar de nuevo") }
            item {
                LazyRow(horizontalArrangement = rowSpacing) {
                    // History keys are videoIds, which the merged history has already made
                    // distinct, as lazy lists require unique keys.
                    items(
                        history.size,
                        key = RecentItemKey({ (it as PlaybackHistoryItem).videoId }, history),
                        contentType = RecentItemContentType(RecentNullContentType, history),
                    ) { recentContent(this, it) }
                }
            }
        }
        item { ZunoHomeHeader("Descubre") }
        item {
            LazyRow(horizontalArrangement = rowSpacing) {
                // Discovery cards are keyed by their label.
                items(
                    ZUNO_DISCOVERIES.size,
                    key = DiscoveryItemKey({ (it as Pair<*, *>).first!! }, ZUNO_DISCOVERIES),
                    contentType = DiscoveryItemContentType(DiscoveryNullContentType, ZUNO_DISCOVERIES),
                ) { discoveryContent(this, it) }
            }
        }
        item { ZunoHomeHeader("Estados de ánimo") }
        item { LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { items(ZUNO_MOODS.size) { moodContent(this, it) } } }
        item { ZunoHomeHeader("Géneros") }
        items(
            ZUNO_GENRES.size,
            key = ZunoGenresKeyAt({ it!! }, ZUNO_GENRES),
            contentType = ZunoGenresContentTypeAt(ZunoGenresNullContentType, ZUNO_GENRES),
        ) { genreContent(this, it) }
    }
}

@Composable
private fun ZunoHomeHeader(title: String) {
    Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/**
 * A full-width tappable line, used for both recent searches and suggestions.
 */
@Composable
private fun ZunoSearchLine(text: String, onClick: () -> Unit) {
    Text(text, color = Color.White, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}

/**
 * The player: the video with its loading overlay, the panel (title, artist, like, save, seek,
 * transport), the stall or offline notice and up next. In landscape the video fills the screen and
 * a tap shows its controls for a while.
 */
@Composable
private fun ZunoPlayerScreen(queue: List<PlaybackHistoryItem>, queueCurrentIndex: MutableState<Int>, playItem: (PlaybackHistoryItem) -> Unit) {
    val context = LocalContext.current
    // Read from LocalConfiguration, so a rotation recomposes the screen into the other layout.
    val isPlayerLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Seeded from the current playback context and media state; the listeners registered below
    // keep these values updated.
    val currentItem = remember { mutableStateOf(MelneMexPlaybackContext.current) }
    val mediaState = remember { mutableStateOf(GeckoMediaBridge.state) }
    val displayedPositionMs = remember { mutableStateOf(GeckoMediaBridge.state.positionMs) }
    val playbackStalled = remember { mutableStateOf(MelneMexUiBridge.isPlaybackStalled) }
    val networkConnected = remember { mutableStateOf(ZunoConnectivityMonitor.isConnected()) }
    // showLandscapeControls drives the overlay controls in landscape; showOrientationButton and
    // its trigger drive the button's 3 s auto-hide.
    val showLandscapeControls = remember { mutableStateOf(false) }
    val showOrientationButton = remember { mutableStateOf(true) }
    val orientationButtonTrigger = remember { mutableStateOf(0) }
    val queueNotice = remember { mutableStateOf(MelneMexQueueNoticeState()) }
    val queueListState = rememberLazyListState()
    // The media and video-ready listeners are registered together and handed to one disposable.
    DisposableEffect(Unit) {
        val mediaListener = ZunoPlayerMediaListener(mediaState, displayedPositionMs, currentItem)
        val videoReadyListener = ZunoPlayerVideoReadyListener(currentItem)
        GeckoMediaBridge.addListener(mediaListener)
        MelneMexUiBridge.addVideoReadyListener(videoReadyListener)
        ZunoPlayerMediaDisposable(mediaListener, videoReadyListener)
    }
    DisposableEffect(Unit) {
        val listener = ZunoPlayerStallListener(playbackStalled)
        MelneMexUiBridge.addPlaybackStallListener(listener)
        ZunoPlayerStallDisposable(listener)
    }
    DisposableEffect(Unit) {
        val listener = ZunoPlayerConnectivityListener(networkConnected)
        ZunoConnectivityMonitor.addListener(listener)
        ZunoPlayerConnectivityDisposable(listener)
    }
    // Restarted whenever the orientation or the control visibility changes; HideLandscapeControls
    // receives both.
    LaunchedEffect(isPlayerLandscape, showLandscapeControls.value) { HideLandscapeControls(isPlayerLandscape, showLandscapeControls) }
    // Each change of the trigger cancels the running countdown and starts a new one, so the button
    // hides 3 s after the last trigger; the first run hides it 3 s after the screen opens.
    LaunchedEffect(orientationButtonTrigger.value) {
        delay(3_000L)
        showOrientationButton.value = false
    }
    // Scrolls only for an index inside the queue, for example index 3 of 5 items; -1 or an index
    // past the end is skipped.
    LaunchedEffect(queueCurrentIndex.value) { if (queueCurrentIndex.value in queue.indices) scrollToQueueIndex(queueListState, queueCurrentIndex) }
    // Runs when the queue changes size and has more than one item: 5 items give '4 videos a
    // continuación'. The event id captured after showing is passed to the expiry 2.5 s later, and
    // a new size cancels the wait and shows a fresh notice.
    LaunchedEffect(queue.size) {
        if (queue.size > 1) {
            queueNotice.value = showMelneMexQueueNotice(queueNotice.value, "${queue.size - 1} videos a continuación")
            val eventId = queueNotice.value.eventId
            delay(2_500L)
            queueNotice.value = expireMelneMexQueueNotice(queueNotice.value, eventId)
        }
    }
    // Toggles between portrait and sensor landscape; if LocalContext is not an Activity, the tap
    // does nothing.
    val orientationButton: @Composable (Modifier) -> Unit = { modifier ->
        if (showOrientationButton.value) {
            TextButton(
                onClick = {
                    (context as? Activity)?.requestedOrientation = if (isPlayerLandscape) {
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    } else {
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                },
                modifier = modifier,
            ) { Text(if (isPlayerLandscape) "Salir de pantalla completa" else "Pantalla completa", color = Color.White) }
        }
    }
    // Landscape shows a black full-screen video with tap-driven controls and then returns, so the
    // portrait layout below is not composed.
    if (isPlayerLandscape) {
        Box(
            Modifier.fillMaxSize().background(Color.Black)
                .pointerInput(Unit, LandscapeTapHandler(showLandscapeControls, showOrientationButton, orientationButtonTrigger)),
        ) {
            ComposableSingletonsMainActivity.playerView()
            ZunoVideoLoadingOverlay()
            if (showLandscapeControls.value) ZunoLandscapeControls(Modifier.align(Alignment.BottomCenter).padding(16.dp))
            orientationButton(Modifier.align(Alignment.TopEnd))
        }
        return
    }
    // Portrait shows a 16:9 video, then the status notices, the panel and the up-next list.
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)
                .pointerInput(Unit, OrientationTapHandler(showOrientationButton, orientationButtonTrigger)),
        ) {
            ComposableSingletonsMainActivity.playerView()
            ZunoVideoLoadingOverlay()
            orientationButton(Modifier.align(Alignment.TopEnd))
        }
        when {
            // Offline takes precedence, so the stall message is not shown while disconnected.
            !networkConnected.value -> Text("Sin conexión. La reproducción seguirá cuando vuelva la red.", color = Color(0xFFFFC857), modifier = Modifier.padding(horizontal = 20.dp))
            playbackStalled.value -> Text("La reproducción se detuvo. Esperando al video…", color = Color(0xFFFFC857), modifier = Modifier.padding(horizontal = 20.dp))
        }
        ZunoPlayerPanel()
        queueNotice.value.message?.let { Text(it, color = Color.White.copy(alpha = 0.7f), modifier = Modifier.padding(horizontal = 20.dp)) }
        if (queue.isNotEmpty()) ZunoHomeHeader("A continuación")
        LazyColumn(Modifier.weight(1f), state = queueListState, contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp)) {
            // Keyed by videoId. The row at queueCurrentIndex is marked and cannot be tapped, while
            // the others play on tap.
            items(queue.size, key = { queue[it].videoId }) { index ->
                val item = queue[index]
                val playing = index == queueCurrentIndex.value
                Text(
                    (if (playing) "▶ " else "") + item.title,
                    color = if (playing) MaterialTheme.colorScheme.primary else Color.White,
                    maxLines = 1,
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !playing) { playItem(item) }.padding(vertical = 10.dp),
                )
            }
        }
    }
}

/** The item playing, shown above the sections while the player is closed; a tap opens it. */
@Composable
private fun ZunoMiniPlayer(onOpen: () -> Unit) {
    // Seeded from the bridge and kept updated by the listener registered below.
    val mediaState = remember { mutableStateOf<GeckoMediaState?>(GeckoMediaBridge.state) }
    val currentItem = remember { mutableStateOf(MelneMexPlaybackContext.current) }
    // The listener is registered before the early return, so it stays subscribed even while
    // nothing is shown.
    DisposableEffect(Unit) {
        val listener = ZunoMiniPlayerListener(mediaState, currentItem)
        GeckoMediaBridge.addListener(listener)
        ZunoMiniPlayerListenerDisposable(listener)
    }
    // With no current item, the mini player draws nothing.
    val item = currentItem.value ?: return
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onOpen).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The thumbnail loader is given the item to load an image for.
        ZunoThumbnail(item.videoId, Modifier.width(72.dp)) { loadMiniPlayerThumbnail(item) }
        Column(Modifier.weight(1f)) {
            // The media title is shown unless it is blank or equals 'Project Player', in which
            // case the item's own title shows.
            Text(mediaState.value?.title?.takeIf { it.isNotBlank() && it != "Project Player" } ?: item.title, color = Color.White, maxLines = 1)
            Text(item.artist, color = Color.White.copy(alpha = 0.7f), maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
        ZunoFloatingTransportControls(Modifier.width(160.dp))
    }
}
