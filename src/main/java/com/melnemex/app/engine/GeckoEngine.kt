package com.melnemex.app.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicLong
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaSession

object GeckoEngine {
    private const val TAG = "MelneMexMedia"
    private const val STARTUP_TAG = "MelneMexStartup"
    private const val START_URL = "https://m.youtube.com"
    private const val TRANSITION_TIMEOUT_MS = 20_000L
    private const val COMPLETION_WATCHDOG_INTERVAL_MS = 750L
    /**
     * With a 750 ms interval, 1500 ms of tolerance equals two watchdog ticks.
     */
    private const val COMPLETION_WATCHDOG_TOLERANCE_MS = 1_500L
    private const val CONTROL_COMMAND_TIMEOUT_MS = 1_500L
    /**
     * A single start-observation timeout is tolerated.
     */
    private const val MAX_START_OBSERVATION_TIMEOUTS = 1

    private const val UI_INTEGRATION_EXTENSION_URI = "resource://android/assets/uiintegration/"

    private const val UI_INTEGRATION_EXTENSION_ID = "uiintegration@melnemex.local"

    private const val ADBLOCK_EXTENSION_URI = "resource://android/assets/adblock/"
    private const val ADBLOCK_EXTENSION_ID = "contentfilter@melnemex.local"

    private var runtime: GeckoRuntime? = null
    private var presenceContext: Context? = null
    private var playerSession: GeckoSession? = null
    /**
     * Volatile so a write from one thread is visible to readers on other threads.
     */
    @Volatile
    private var pendingResumePositionMs: Long = 0L

    private val diagnosticLoadAttemptIds = AtomicLong(0L)
    /**
     * Keyed by instance identity, so two sessions that compare equal still get separate entries.
     */
    private val latestDiagnosticLoadAttemptBySession = java.util.IdentityHashMap<GeckoSession, Long>()
    private val diagnosticLoadAttemptContextBySession =
        java.util.IdentityHashMap<GeckoSession, DiagnosticLoadAttemptContext>()
    private val pendingDiagnosticLoadAttemptsBySession =
        java.util.IdentityHashMap<GeckoSession, ArrayDeque<DiagnosticLoadAttemptContext>>()
    private val activeDiagnosticPageAttemptBySession =
        java.util.IdentityHashMap<GeckoSession, DiagnosticLoadAttemptContext>()
    private val lastDiagnosticLoadErrorBySession = java.util.IdentityHashMap<GeckoSession, String>()

    private val playbackRequestGeneration = AtomicLong(0L)

    private val playbackGenerations = MelneMexPlaybackGenerationCoordinator()

    private var activeMediaSession: MediaSession? = null
    @Volatile
    private var activeMediaSessionGeneration: Long = 0L

    @Volatile
    private var activePlaybackMediaId: String? = null

    /**
     * Bindings are tracked per MediaSession instance, not by equality.
     */
    private val mediaSessionBindings = java.util.IdentityHashMap<MediaSession, MediaSessionBinding>()

    private val navigationOperationIds = AtomicLong(0L)
    private var activeNavigationOperationId: Long = 0L

    private val directLoadOperationIds = AtomicLong(0L)

    private var activeDirectLoadOperation: DirectLoadOperation? = null
    private var lastLoadRequestGeneration: Long = 0L
    private val navigationLoadCoordinator = MelneMexNavigationLoadCoordinator()

    fun setResumePositionMs(positionMs: Long) {
        // Negative positions are clamped to 0.
        pendingResumePositionMs = positionMs.coerceAtLeast(0L)
    }

    private var newPlaybackAuthorizationProvider: (() -> Boolean)? = null

    fun setNewPlaybackAuthorizationProvider(provider: (() -> Boolean)?) {
        newPlaybackAuthorizationProvider = provider
        MelneMexPlaybackDiagnostics.record(
            "PLAYBACK_AUTHORIZATION_PROVIDER",
            "state=" + if (provider == null) "CLEARED" else "INSTALLED",
        )
    }

    /**
     * The default identity copies the current generation's id and media id. When there is none, it
     * is null and the log shows an empty media id and generation 0.
     */
    private fun readNewPlaybackAuthorization(
        identity: MelneMexPlaybackGeneration? = playbackGenerations.current()?.let {
            MelneMexPlaybackGeneration(it.id, it.mediaId)
        },
        reason: String,
    ): Boolean {
        val provider = newPlaybackAuthorizationProvider
        val providerPresent = provider != null
        // With no provider installed, new playback is never authorized.
        val authorized = provider != null && provider()
        MelneMexPlaybackDiagnostics.record(
            eventType = "PLAYBACK_AUTHORIZATION_READ",
            detail = "authorized=$authorized providerPresent=$providerPresent " +
                "mediaId=${identity?.mediaId.orEmpty()} generation=${identity?.id ?: 0L} " +
                "reason=$reason",
        )
        return authorized
    }

    private var lastAutoNextFailureKey: String? = null
    private var lastRecommendationRefillKey: String? = null

    private fun scheduleControlReconciliation(
        identity: MelneMexPlaybackGeneration,
        sequence: Long,
    ) {
        // After 1500 ms the wake lock is released, but only when the bridge reports that this
        // sequence's play intent actually timed out.
        controlCommandHandler.postDelayed({
            if (GeckoMediaBridge.timeoutPlayIntent(identity, sequence)) {
                MelneMexPlaybackWakeLock.release(
                    reason = "control_command_timeout",
                    mediaId = identity.mediaId,
                    generation = identity.id,
                )
            }
        }, CONTROL_COMMAND_TIMEOUT_MS)
    }

    private fun schedulePlaybackStartReconciliationDeadline(
        identity: MelneMexPlaybackGeneration,
        directLoadOperationId: Long? = null,
        navigationOperationId: Long? = null,
    ) {
        // The direct-load id wins over the navigation id. The value is 0 when neither is given,
        // and it is only used in logs.
        val operationId = directLoadOperationId ?: navigationOperationId ?: 0L
        val transition = transitionGeneration
        // Uses the monotonic clock, so the logged deadline is unaffected by wall-clock changes.
        // The actual firing comes from postDelayed with the same delay.
        val deadline = SystemClock.elapsedRealtime() + CONTROL_COMMAND_TIMEOUT_MS

        MelneMexPlaybackDiagnostics.record(
            eventType = "PLAY_CONFIRMATION_DEADLINE_SCHEDULED",
            detail = "operationId=$operationId " +
                "directLoadOperationId=${directLoadOperationId ?: 0L} " +
                "navigationOperationId=${navigationOperationId ?: 0L} " +
                "mediaId=${identity.mediaId} generation=${identity.id} " +
                "transitionGeneration=$transition " +
                "deadlineMonotonicMs=$deadline " +
                "delayMs=$CONTROL_COMMAND_TIMEOUT_MS",
        )

        transitionHandler.postDelayed({
            MelneMexPlaybackDiagnostics.record(
                eventType = "PLAY_CONFIRMATION_DEADLINE_FIRED",
                detail = "operationId=$operationId " +
                    "directLoadOperationId=${directLoadOperationId ?: 0L} " +
                    "navigationOperationId=${navigationOperationId ?: 0L} " +
                    "mediaId=${identity.mediaId} generation=${identity.id} " +
                    "transitionGeneration=$transition",
            )

            // A deadline fired after a newer transition or playback generation is stale and must
            // not touch the current item. Both values are captured when the deadline is scheduled.
            if (
                transition != transitionGeneration ||
                playbackGenerations.current() != identity
            ) {
                return@postDelayed
            }

            val direct = activeDirectLoadOperation
            // When the deadline belongs to a direct load, it applies only while that same load
            // operation is still the active one.
            if (directLoadOperationId != null && direct?.id != directLoadOperationId) return@postDelayed

            if (navigationOperationId != null) {
                val navigation = navigationLoadCoordinator.status()
                // A navigation deadline is dropped if the navigation is gone, was replaced, points
                // at other media, was cancelled, or already confirmed play.
                if (
                    navigation == null ||
                    navigation.id != navigationOperationId ||
                    navigation.mediaId != identity.mediaId ||
                    navigation.generation != identity.id ||
                    navigation.status == MelneMexNavigationLoadCoordinator.Status.CANCELLED ||
                    navigation.status == MelneMexNavigationLoadCoordinator.Status.PLAY_CONFIRMED
                ) {
                    return@postDelayed
                }
            }

            val state = GeckoMediaBridge.state
            // The user paused before play was confirmed, so this is recorded as a pause rather
            // than as a failed start.
            if (!state.requestedPlayWhenReady) {
                playbackCoordinator.onPaused(identity)
                MelneMexPlaybackContinuation.markPaused(
                    mediaId = identity.mediaId,
                    generation = identity.id,
                )
                MelneMexPlaybackDiagnostics.record(
                    eventType = "PLAYBACK_START_RECONCILIATION_CANCELLED",
                    detail = "directLoadOperationId=${directLoadOperationId ?: 0L} " +
                        "navigationOperationId=${navigationOperationId ?: 0L} " +
                        "reason=user_pause mediaId=${identity.mediaId} " +
                        "generation=${identity.id}",
                )
                return@postDelayed
            }

            // Playback is already running, so only the pending-play flag is cleared and the start
            // counts as confirmed.
            if (state.playing) {
                GeckoMediaBridge.updateForIdentity(
                    expected = identity,
                    action = "PLAYBACK_START_RECONCILIATION",
                ) { current ->
                    current.copy(
                        playPending = false,
                    )
                }
                MelneMexPlaybackContinuation.markPlaying(
                    mediaId = identity.mediaId,
                    generation = identity.id,
                )
                MelneMexPlaybackDiagnostics.record(
                    eventType = "PLAYBACK_START_RECONCILIATION_CONFIRMED",
                    detail = "directLoadOperationId=${directLoadOperationId ?: 0L} " +
                        "navigationOperationId=${navigationOperationId ?: 0L} " +
                        "mediaId=${identity.mediaId} generation=${identity.id} " +
                        "source=playing_state",
                )
                return@postDelayed
            }

            // The direct load is cleared only when it belongs to this identity, so a newer load
            // started meanwhile survives.
            if (activeDirectLoadOperation?.identity == identity) {
                activeDirectLoadOperation = null
            }
            // By this point the generation is still current, play is still requested and nothing
            // is playing, so the start is treated as a terminal load failure.
            finishTerminalPlayback(
                reason = "playback_start_reconciliation_timeout",
                loadFailureIdentity = identity,
            )
            MelneMexPlaybackDiagnostics.record(
                eventType = "PLAYBACK_START_RECONCILIATION_TIMEOUT",
                detail = "directLoadOperationId=${directLoadOperationId ?: 0L} " +
                    "navigationOperationId=${navigationOperationId ?: 0L} " +
                    "mediaId=${identity.mediaId} generation=${identity.id} playConfirmed=false",
            )
        }, CONTROL_COMMAND_TIMEOUT_MS)
    }

    private var startObservationIdentity: MelneMexPlaybackGeneration? = null
    private var startObservationTimeouts = 0

    private var identityObservationUncertain: MelneMexPlaybackGeneration? = null
    private var identityObservationUncertaintyLogged: MelneMexPlaybackGeneration? = null
    private var identityReconciliationInFlight: MelneMexPlaybackGeneration? = null
    private var identityReconciliationRequestId: Long = 0L
    private var naturalEndReconciliationFailed: MelneMexPlaybackGeneration? = null
    private var naturalEndReconciliationPending: MelneMexPlaybackGeneration? = null
    private var pauseObservationRequestId: Long = 0L

    private var transitionGeneration: Long = 0L

    private val playbackCoordinator = MelneMexPlaybackCoordinator()

    /**
     * All these handlers use the main looper, so their callbacks run one at a time on the main
     * thread.
     */
    private val playbackRealityCheckHandler = Handler(Looper.getMainLooper())

    /**
     * Created on first use, so its callbacks bind to the engine's handlers and coordinators only
     * when a check is first needed.
     */
    private val playbackRealityReconciler by lazy {
        MelneMexPlaybackRealityReconciler(
            requestReconciliation = { identity, callback ->
                MelneMexUiBridge.requestMediaReconciliation(identity, callback)
            },
            schedule = { delayMs, action ->
                playbackRealityCheckHandler.postDelayed({ action() }, delayMs)
            },
            effects = object : MelneMexPlaybackRealityReconciler.Effects {
                override fun isCurrent(identity: MelneMexPlaybackGeneration): Boolean {
                    return playbackGenerations.current() == identity
                }

                override fun playIntentIsCurrent(identity: MelneMexPlaybackGeneration): Boolean {
                    return playbackGenerations.current() == identity &&
                        GeckoMediaBridge.state.requestedPlayWhenReady
                }

                override fun resolvePausedObservation(identity: MelneMexPlaybackGeneration) {
                    if (playbackGenerations.current() != identity) return
                    playbackCoordinator.onStartObservationRejected(identity)
                    stopCompletionWatchdog("playback_reality_paused")
                    MelneMexPlaybackContinuation.markLoading(
                        mediaId = identity.mediaId,
                        generation = identity.id,
                    )
                    GeckoMediaBridge.updateForIdentity(identity, "PLAYBACK_REALITY_PAUSED") {
                        it.copy(
                            playing = false,
                            playbackAdvanced = false,
                        )
                    }
                }

                // Returns null without scheduling a timeout when no play intent sequence is issued
                // or the start is not authorized.
                override fun requestRecovery(identity: MelneMexPlaybackGeneration): Long? {
                    val sequence = GeckoMediaBridge.requestPlayIntent(identity, retry = true)
                        ?: return null
                    if (!MelneMexUiBridge.requestAuthorizedPlaybackStart(identity)) return null
                    scheduleControlReconciliation(identity, sequence)
                    return sequence
                }

                override fun confirmAdvancedObservation(identity: MelneMexPlaybackGeneration): Boolean {
                    // Without an active media session, an advanced position cannot confirm
                    // playback.
                    val session = activeMediaSession ?: return false
                    return confirmPlaybackStarted(
                        identity = identity,
                        mediaSession = session,
                        source = "position_reality",
                    )
                }

                override fun record(event: String, details: String) {
                    MelneMexPlaybackDiagnostics.record(eventType = event, detail = details)
                }
            },
            positionEpsilonMs = CONTROL_COMMAND_TIMEOUT_MS,
        )
    }

    fun beginPlaybackRealityCheck(identity: MelneMexPlaybackGeneration) {
        // The reality check runs only for the current generation and only while play is requested.
        if (
            playbackGenerations.current() != identity ||
            !GeckoMediaBridge.state.requestedPlayWhenReady
        ) return
        playbackRealityReconciler.begin(identity, GeckoMediaBridge.state.positionMs)
    }

    private val autoNextGuard = MelneMexAutoNextGuard()

    private val autoPlayState = MelneMexAutoPlayState()

    private val transitionHandler = Handler(Looper.getMainLooper())
    /**
     * Only one recovery is allowed within a budget.
     */
    private val recoveryBudget = MelneMexRecoveryBudget(maxRecoveries = 1)
    private val completionWatchdogHandler = Handler(Looper.getMainLooper())
    private val controlCommandHandler = Handler(Looper.getMainLooper())
    private val navigationReconcileHandler = Handler(Looper.getMainLooper())
    private val stopReconciliationHandler = Handler(Looper.getMainLooper())

    private var stopReconciliationRequestId: Long = 0L

    private val completionWatchdog = MelneMexCompletionWatchdog()
    private var completionWatchdogGeneration: Long = 0L
    private var lastWatchdogDecisionDiagnosticKey: String? = null
    private var coordinatorQueueRevision: Long = 0L

    private fun startCompletionWatchdog(
        mediaId: String,
        playbackGeneration: Long,
    ) {
        // Each start bumps the watchdog generation, and every tick carries the value captured
        // here, so ticks from an earlier start can be told apart.
        completionWatchdogGeneration += 1L
        val watchdogGeneration = completionWatchdogGeneration
        MelneMexPlaybackDiagnostics.record(
            "WATCHDOG_STARTED",
            "mediaId=$mediaId generation=$playbackGeneration",
        )
        // Cleared so the first decision of this watchdog run is logged again, even if it matches
        // the previous run's last decision.
        lastWatchdogDecisionDiagnosticKey = null
        completionWatchdogHandler.postDelayed(
            { runCompletionWatchdog(watchdogGeneration, mediaId, playbackGeneration) },
            COMPLETION_WATCHDOG_INTERVAL_MS,
        )
    }

    /**
     * Repeat ticks reuse the caller's watchdog generation instead of bumping it, so they stay tied
     * to one run.
     */
    private fun scheduleCompletionWatchdogTick(
        watchdogGeneration: Long,
        mediaId: String,
        playbackGeneration: Long,
    ) {
        completionWatchdogHandler.postDelayed(
            { runCompletionWatchdog(watchdogGeneration, mediaId, playbackGeneration) },
            COMPLETION_WATCHDOG_INTERVAL_MS,
        )
    }

}
