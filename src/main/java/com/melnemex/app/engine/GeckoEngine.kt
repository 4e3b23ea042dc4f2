/*
 * Drives one GeckoView browser session that plays web video, and keeps native playback state,
 * system media controls and a playback queue in step with what the page really does. Each new item
 * gets a playback generation from playbackGenerations. Almost every timer, page reply and
 * MediaSession callback carries the identity it was issued for, and it is dropped once the current
 * generation differs. Loads go either through in-page navigation with a full-load fallback or
 * through a direct loadUri. Both are guarded by transition and play-confirmation deadlines posted
 * on main-looper handlers. A confirmed start arms a completion watchdog; natural ends, STOP
 * callbacks and timeouts then lead to maybeAdvanceAfterNaturalEnd or finishTerminalPlayback, which
 * either advance the queue through nextMedia or close the episode.
 */
package com.melnemex.app.engine

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.melnemex.app.BuildConfig
import com.melnemex.app.data.ZunoPlaybackAnalytics
import com.melnemex.app.data.ZunoPresenceManager
import com.melnemex.app.data.ZunoRecommendationItem
import java.util.ArrayDeque
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.MediaSession
import org.mozilla.geckoview.WebExtension

/**
 * Process-wide state for the one active GeckoView media session and the playback generation it
 * serves. Most checks compare the generation a callback was issued for with
 * `playbackGenerations.current()`, so late events from an earlier load are ignored.
 */
object GeckoEngine {
    private const val TAG = "MelneMexMedia"
    private const val STARTUP_TAG = "MelneMexStartup"
    private const val START_URL = "https://m.youtube.com"
    /**
     * How long a transition opened by startTransition may stay open before
     * onTransitionDeadlineFired decides its fate: 20 s after the monotonic clock reading taken at
     * scheduling.
     */
    private const val TRANSITION_TIMEOUT_MS = 20_000L
    /**
     * Period between completion watchdog ticks. The first tick also runs this long after
     * startCompletionWatchdog, so the watchdog never looks at a track in its first 750 ms.
     */
    private const val COMPLETION_WATCHDOG_INTERVAL_MS = 750L
    private const val COMPLETION_WATCHDOG_TOLERANCE_MS = 1_500L
    /**
     * One delay shared by three checks: control-command reconciliation, the play-confirmation
     * deadline, and the retry delay handed to the playback reality reconciler.
     */
    private const val CONTROL_COMMAND_TIMEOUT_MS = 1_500L
    private const val MAX_START_OBSERVATION_TIMEOUTS = 1

    private const val UI_INTEGRATION_EXTENSION_URI = "resource://android/assets/uiintegration/"

    private const val UI_INTEGRATION_EXTENSION_ID = "uiintegration@melnemex.local"

    private const val ADBLOCK_EXTENSION_URI = "resource://android/assets/adblock/"
    private const val ADBLOCK_EXTENSION_ID = "contentfilter@melnemex.local"

    /**
     * Created once by getRuntime and returned on every later call.
     */
    private var runtime: GeckoRuntime? = null
    /**
     * Application context stored by createSession. While it is null, analytics in
     * recordAutoNextEvent and nextMedia and the presence start in confirmPlaybackStarted are
     * skipped.
     */
    private var presenceContext: Context? = null
    /**
     * The single player session; getOrCreatePlayerSession builds it on the first call and reuses
     * it afterwards.
     */
    private var playerSession: GeckoSession? = null
    @Volatile
    internal var pendingResumePositionMs: Long = 0L

    /**
     * Each loadUriWithDiagnostics call takes the next value, so attempt ids start at 1 and only
     * increase.
     */
    private val diagnosticLoadAttemptIds = AtomicLong(0L)
    /**
     * Keyed by object identity, so two distinct sessions never share an entry even if they would
     * compare equal. Reads and writes are made while holding this map's monitor.
     */
    internal val latestDiagnosticLoadAttemptBySession = IdentityHashMap<GeckoSession, Long>()
    /**
     * The context of the most recent load attempt per session, written under the lock of
     * latestDiagnosticLoadAttemptBySession.
     */
    private val diagnosticLoadAttemptContextBySession =
        java.util.IdentityHashMap<GeckoSession, DiagnosticLoadAttemptContext>()
    /**
     * Per session, a queue of load attempt contexts in request order; loadUriWithDiagnostics
     * appends each new attempt at the tail.
     */
    internal val pendingDiagnosticLoadAttemptsBySession = IdentityHashMap<GeckoSession, ArrayDeque<DiagnosticLoadAttemptContext>>()
    internal val activeDiagnosticPageAttemptBySession =
        java.util.IdentityHashMap<GeckoSession, DiagnosticLoadAttemptContext>()
    private val lastDiagnosticLoadErrorBySession = java.util.IdentityHashMap<GeckoSession, String>()

    /**
     * Counter bumped by every beginPlaybackRequest. When a media id is known it is overwritten
     * with the generation returned by playbackGenerations.begin, so both values agree.
     */
    internal val playbackRequestGeneration = AtomicLong(0L)

    /**
     * The source of truth for the active identity (generation id plus media id) that nearly every
     * callback and timer in this object compares against.
     */
    internal val playbackGenerations = MelneMexPlaybackGenerationCoordinator()

    /**
     * The MediaSession that system controls act on. playMedia, pauseMedia, seekMedia,
     * previousMedia and nextMedia all do nothing without it.
     */
    internal var activeMediaSession: MediaSession? = null
    @Volatile
    internal var activeMediaSessionGeneration = 0L

    /**
     * The trimmed media id of the latest identity begun by beginPlaybackRequest; volatile for
     * readers on other threads.
     */
    @Volatile internal var activePlaybackMediaId: String? = null

    /**
     * Records which media id and generation a MediaSession was bound to on video ready.
     * beginPlaybackRequest removes the active session's entry, so its callbacks count as stale
     * until a later video ready rebinds it.
     */
    internal val mediaSessionBindings = IdentityHashMap<MediaSession, MediaSessionBinding>()

    private val navigationOperationIds = AtomicLong(0L)
    /**
     * Id of the latest in-page navigation; 0 means none was started yet, and beginPlaybackRequest
     * only cancels an operation when this is non-zero.
     */
    private var activeNavigationOperationId: Long = 0L

    private val directLoadOperationIds = AtomicLong(0L)

    /**
     * The direct load whose deadline may still act. Deadlines compare their own operation id with
     * this one, so clearing or replacing it makes them stand down.
     */
    internal var activeDirectLoadOperation: DirectLoadOperation? = null
    /**
     * Generation of the last fast navigation sent. navigateVideoFastOrFallback refuses a second
     * request for the same generation; recovery resets it to 0.
     */
    private var lastLoadRequestGeneration: Long = 0L
    private val navigationLoadCoordinator = MelneMexNavigationLoadCoordinator()

    fun setResumePositionMs(positionMs: Long) {
        // Negative positions are stored as zero, e.g. -500 becomes 0 and 42_000 stays 42_000.
        pendingResumePositionMs = positionMs.coerceAtLeast(0L)
    }

    /**
     * When null, readNewPlaybackAuthorization returns false, so loads, fast navigation, previous,
     * next and natural-end transitions are all refused.
     */
    private var newPlaybackAuthorizationProvider: (() -> Boolean)? = null

    fun setNewPlaybackAuthorizationProvider(provider: (() -> Boolean)?) {
        newPlaybackAuthorizationProvider = provider
        MelneMexPlaybackDiagnostics.record(
            "PLAYBACK_AUTHORIZATION_PROVIDER",
            "state=" + if (provider == null) "CLEARED" else "INSTALLED",
        )
    }

    /**
     * Calls the installed provider once and returns its answer; with no provider the answer is
     * false. The identity defaults to a copy of the current generation and is only written to the
     * diagnostic record.
     */
    private fun readNewPlaybackAuthorization(
        identity: MelneMexPlaybackGeneration? = playbackGenerations.current()?.let {
            MelneMexPlaybackGeneration(it.id, it.mediaId)
        },
        reason: String,
    ): Boolean {
        // Read once into a local, so the null check and the call use the same provider even if
        // another thread replaces it in between.
        val provider = newPlaybackAuthorizationProvider
        val providerPresent = provider != null
        val authorized = provider != null && provider()
        MelneMexPlaybackDiagnostics.record(
            event = "PLAYBACK_AUTHORIZATION_READ",
            detail = "authorized=$authorized providerPresent=$providerPresent " +
                "mediaId=${identity?.mediaId.orEmpty()} generation=${identity?.id ?: 0L} " +
                "reason=$reason",
        )
        return authorized
    }

    /**
     * Holds "<videoId>:<reason>" of the last logged auto-next failure, so a repeated failure for
     * the same video and reason is logged once. A successful advance clears it.
     */
    private var lastAutoNextFailureKey: String? = null
    /**
     * The refill key last accepted by the page bridge, so one queue position asks for more
     * recommendations only once.
     */
    private var lastRecommendationRefillKey: String? = null

    /**
     * Posts a check CONTROL_COMMAND_TIMEOUT_MS (1.5 s) after a play or pause command. If the
     * bridge reports that the intent with this sequence timed out, the wake lock taken for it is
     * released. Each call posts its own check on controlCommandHandler.
     */
    private fun scheduleControlReconciliation(
        identity: MelneMexPlaybackGeneration,
        sequence: Long,
    ) {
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

    /**
     * Posts a check 1.5 s out that decides whether a start that was asked for really happened. It
     * stands down if a newer transition began, the generation changed, the direct load was
     * replaced, or the navigation no longer belongs to this identity or is already cancelled or
     * confirmed. Otherwise it ends in one of three ways: user pause, confirmed playing, or
     * terminal failure.
     */
    private fun schedulePlaybackStartReconciliationDeadline(
        identity: MelneMexPlaybackGeneration,
        directLoadOperationId: Long? = null,
        navigationOperationId: Long? = null,
    ) {
        // Only for diagnostics: the direct load id wins, then the navigation id, else 0.
        val operationId = directLoadOperationId ?: navigationOperationId ?: 0L
        // Captured now; any startTransition, completeTransition or beginPlaybackRequest before the
        // deadline bumps transitionGeneration, and the check then does nothing.
        val transition = transitionGeneration
        // Logged only; the post below uses a relative delay of the same length.
        val deadline = SystemClock.elapsedRealtime() + CONTROL_COMMAND_TIMEOUT_MS

        MelneMexPlaybackDiagnostics.record(
            event = "PLAY_CONFIRMATION_DEADLINE_SCHEDULED",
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
                event = "PLAY_CONFIRMATION_DEADLINE_FIRED",
                detail = "operationId=$operationId " +
                    "directLoadOperationId=${directLoadOperationId ?: 0L} " +
                    "navigationOperationId=${navigationOperationId ?: 0L} " +
                    "mediaId=${identity.mediaId} generation=${identity.id} " +
                    "transitionGeneration=$transition",
            )

            // Both the transition and the playback identity must be unchanged since scheduling,
            // otherwise a newer load owns the outcome.
            if (
                transition != transitionGeneration ||
                playbackGenerations.current() != identity
            ) {
                return@postDelayed
            }

            val direct = activeDirectLoadOperation
            // Checked only when this deadline was scheduled for a direct load.
            if (directLoadOperationId != null && direct?.id != directLoadOperationId) return@postDelayed

            if (navigationOperationId != null) {
                val navigation = navigationLoadCoordinator.status()
                // The deadline is void unless the navigation status still names this operation,
                // media and generation, and is neither cancelled nor already play-confirmed.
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
            // Play is no longer requested, so the user paused during the wait; the start is
            // settled as a pause instead of a failure.
            if (!state.requestedPlayWhenReady) {
                playbackCoordinator.onPaused(identity)
                MelneMexPlaybackContinuation.markPaused(
                    mediaId = identity.mediaId,
                    generation = identity.id,
                )
                MelneMexPlaybackDiagnostics.record(
                    event = "PLAYBACK_START_RECONCILIATION_CANCELLED",
                    detail = "directLoadOperationId=${directLoadOperationId ?: 0L} " +
                        "navigationOperationId=${navigationOperationId ?: 0L} " +
                        "reason=user_pause mediaId=${identity.mediaId} " +
                        "generation=${identity.id}",
                )
                return@postDelayed
            }

            // The bridge already sees playback, so only the pending-command flag is cleared and
            // playing is confirmed to the continuation.
            if (state.playing) {
                GeckoMediaBridge.updateForIdentity(
                    identity = identity,
                    staleEvent = "PLAYBACK_START_RECONCILIATION",
                ) { current ->
                    current.copy(
                        commandPending = false,
                    )
                }
                MelneMexPlaybackContinuation.markPlaying(
                    mediaId = identity.mediaId,
                    generation = identity.id,
                )
                MelneMexPlaybackDiagnostics.record(
                    event = "PLAYBACK_START_RECONCILIATION_CONFIRMED",
                    detail = "directLoadOperationId=${directLoadOperationId ?: 0L} " +
                        "navigationOperationId=${navigationOperationId ?: 0L} " +
                        "mediaId=${identity.mediaId} generation=${identity.id} " +
                        "source=playing_state",
                )
                return@postDelayed
            }

            // Cleared only when the direct load belongs to this identity, so a newer operation
            // keeps its own deadline.
            if (activeDirectLoadOperation?.identity == identity) {
                activeDirectLoadOperation = null
            }
            // Passing the identity as loadFailureIdentity makes finishTerminalPlayback run its
            // load-failure branch: revoke authorization, release the wake lock and stop presence.
            finishTerminalPlayback(
                reason = "playback_start_reconciliation_timeout",
                loadFailureIdentity = identity,
            )
            MelneMexPlaybackDiagnostics.record(
                event = "PLAYBACK_START_RECONCILIATION_TIMEOUT",
                detail = "directLoadOperationId=${directLoadOperationId ?: 0L} " +
                    "navigationOperationId=${navigationOperationId ?: 0L} " +
                    "mediaId=${identity.mediaId} generation=${identity.id} playConfirmed=false",
            )
        }, CONTROL_COMMAND_TIMEOUT_MS)
    }

    /**
     * Which identity the start-observation budget belongs to. onTransitionDeadlineFired treats
     * reconciliation as used up when this differs from the ready identity or when one timeout was
     * already counted.
     */
    private var startObservationIdentity: MelneMexPlaybackGeneration? = null
    /**
     * Reset to 0 for each new identity and set to 1 after the single reconcile, so each identity
     * gets at most one play reconciliation at the transition deadline.
     */
    private var startObservationTimeouts = 0

    /**
     * Set when a video-ready report named other media than expected; a reconciliation reply clears
     * it.
     */
    internal var identityObservationUncertain: MelneMexPlaybackGeneration? = null
    internal var identityObservationUncertaintyLogged: MelneMexPlaybackGeneration? = null
    /**
     * Allows one identity reconciliation per identity at a time; reconcileObservedIdentity returns
     * early while the same identity is in flight.
     */
    private var identityReconciliationInFlight: MelneMexPlaybackGeneration? = null
    /**
     * Bumped per request and by closeNaturalEndAsFailure and beginPlaybackRequest; a reply only
     * acts if its captured id still equals this.
     */
    private var identityReconciliationRequestId: Long = 0L
    /**
     * The identity whose natural-end reconciliation was closed as a failure.
     * admitOpenPlaybackIdentity and the identity recovery paths refuse it until
     * beginPlaybackRequest clears it.
     */
    private var naturalEndReconciliationFailed: MelneMexPlaybackGeneration? = null
    /**
     * The identity whose STOP is awaiting an element query. resolveRejectedNaturalEnd clears it,
     * and late replies compare against it to see whether the episode is still open.
     */
    private var naturalEndReconciliationPending: MelneMexPlaybackGeneration? = null
    /**
     * Bumped on every pause observation and invalidation; a pause observation reply acts only if
     * its captured id is still current.
     */
    private var pauseObservationRequestId = 0L

    /**
     * Bumped by startTransition, completeTransition, beginPlaybackRequest and the recovery path;
     * every transition or confirmation deadline compares its captured value and does nothing on a
     * mismatch.
     */
    internal var transitionGeneration: Long = 0L

    internal val playbackCoordinator = MelneMexPlaybackCoordinator()

    private val playbackRealityCheckHandler = Handler(Looper.getMainLooper())

    /**
     * Built on first use. The lambdas route its observation requests to the page bridge and its
     * timers to playbackRealityCheckHandler, so clearing that handler cancels its pending checks.
     */
    private val playbackRealityReconciler by lazy {
        MelneMexPlaybackRealityReconciler(
            requestObservation = { identity, callback ->
                MelneMexUiBridge.requestMediaReconciliation(identity, callback)
            },
            schedule = { delayMs, action ->
                playbackRealityCheckHandler.postDelayed({ action() }, delayMs)
            },
            effects = object : MelneMexPlaybackRealityReconciler.Effects {
                override fun isCurrent(identity: MelneMexPlaybackGeneration): Boolean {
                    // The reconciler's idea of current is exact equality with the active
                    // generation, id and media id together.
                    return playbackGenerations.current() == identity
                }

                override fun playIntentIsCurrent(identity: MelneMexPlaybackGeneration): Boolean {
                    // A recovery is only worth attempting while the identity is current and the
                    // user still wants playback.
                    return playbackGenerations.current() == identity &&
                        GeckoMediaBridge.state.requestedPlayWhenReady
                }

                // A paused observation returns the item to loading: the coordinator rejects the
                // start, the watchdog stops and the bridge no longer shows playing or advancing.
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

                override fun requestRecovery(identity: MelneMexPlaybackGeneration): Long? {
                    // Returns null when the bridge refuses the play intent, typically because the
                    // identity no longer matches, and also when the page cannot start playback;
                    // otherwise the sequence is checked again after 1.5 s.
                    val sequence = GeckoMediaBridge.requestPlayIntent(identity, playWhenReady = true)
                        ?: return null
                    if (!MelneMexUiBridge.requestAuthorizedPlaybackStart(identity)) return null
                    scheduleControlReconciliation(identity, sequence)
                    return sequence
                }

                override fun confirmAdvancedObservation(identity: MelneMexPlaybackGeneration): Boolean {
                    // Needs a live MediaSession, because confirmPlaybackStarted adopts it as the
                    // active session.
                    val session = activeMediaSession ?: return false
                    return confirmPlaybackStarted(
                        identity = identity,
                        mediaSession = session,
                        source = "position_reality",
                    )
                }

                // Routes the reconciler's diagnostics into the shared recorder.
                override fun record(event: String, details: String) {
                    MelneMexPlaybackDiagnostics.record(event = event, detail = details)
                }
            },
            retryDelayMs = CONTROL_COMMAND_TIMEOUT_MS,
        )
    }

    fun beginPlaybackRealityCheck(identity: MelneMexPlaybackGeneration) {
        // Only starts for the current identity while play is requested; the bridge position at
        // this moment is the baseline against which the reconciler looks for progress.
        if (
            playbackGenerations.current() != identity ||
            !GeckoMediaBridge.state.requestedPlayWhenReady
        ) return
        playbackRealityReconciler.begin(identity, GeckoMediaBridge.state.positionMs)
    }

    internal val autoNextGuard = MelneMexAutoNextGuard()

    private val autoPlayState = MelneMexAutoPlayState()

    /**
     * Holds transition deadlines and play-confirmation deadlines; beginPlaybackRequest clears all
     * of them at once.
     */
    private val transitionHandler = Handler(Looper.getMainLooper())
    /**
     * Constructed with 1. tryConsume gates both the transition-timeout reload and the identity
     * recovery reload, and beginPlaybackRequest calls resetFor for each new identity.
     */
    private val recoveryBudget = MelneMexRecoveryBudget(1)
    /**
     * Each kind of timer has its own handler, so removeCallbacksAndMessages(null) on one clears
     * only that kind.
     */
    private val completionWatchdogHandler = Handler(Looper.getMainLooper())
    private val controlCommandHandler = Handler(Looper.getMainLooper())
    private val navigationReconcileHandler = Handler(Looper.getMainLooper())
    private val stopReconciliationHandler = Handler(Looper.getMainLooper())

    /**
     * Bumped per stop reconciliation, by resolveRejectedNaturalEnd and by beginPlaybackRequest;
     * replies and timeouts carrying an older id are ignored.
     */
    private var stopReconciliationRequestId = 0L

    internal val completionWatchdog = MelneMexCompletionWatchdog()
    /**
     * Bumped on start and stop; a tick scheduled under an older value returns at its first check,
     * which ends that chain.
     */
    private var completionWatchdogGeneration: Long = 0L
    /**
     * The last END_DECISION key logged, so the watchdog writes a decision only when it changes.
     */
    private var lastWatchdogDecisionDiagnosticKey: String? = null
    /**
     * Bumped for each new identity and handed to the coordinator with onLoadRequested.
     */
    private var coordinatorQueueRevision: Long = 0L

    /**
     * Starts a new tick chain: bumping the generation turns any chain still queued into a no-op at
     * its next tick, then the first tick runs 750 ms later.
     */
    private fun startCompletionWatchdog(
        mediaId: String,
        playbackGeneration: Long,
    ) {
        completionWatchdogGeneration += 1L
        val watchdogGeneration = completionWatchdogGeneration
        MelneMexPlaybackDiagnostics.record(
            "WATCHDOG_STARTED",
            "mediaId=$mediaId generation=$playbackGeneration",
        )
        lastWatchdogDecisionDiagnosticKey = null
        completionWatchdogHandler.postDelayed(
            { runCompletionWatchdog(watchdogGeneration, mediaId, playbackGeneration) },
            COMPLETION_WATCHDOG_INTERVAL_MS,
        )
    }

    /**
     * Re-arms the chain with the same watchdog generation, so stopCompletionWatchdog or a new
     * start ends it.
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

    /**
     * One watchdog tick. Stale chains, a changed generation or a changed media id end the chain; a
     * transition or unknown duration just waits for the next tick. Otherwise it asks
     * completionWatchdog for a decision, logs it when it changed, confirms completion on
     * CONFIRMED, may ask for more recommendations and re-arms itself. After CONFIRMED the chain
     * still re-arms; if the advance began a new generation, the next tick ends at the generation
     * check.
     */
    private fun runCompletionWatchdog(watchdogGeneration: Long, expectedMediaId: String, expectedPlaybackGeneration: Long) {
        // A newer watchdog run has superseded this tick.
        if (watchdogGeneration != completionWatchdogGeneration) return
        val playbackGen = playbackGenerations.current()
        // A tick for an older playback generation ends its chain instead of re-arming.
        if (playbackGen == null || playbackGen.id != expectedPlaybackGeneration) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_WATCHDOG_IGNORED",
                "generation=$expectedPlaybackGeneration activeGeneration=${playbackGen?.id ?: 0L} " +
                    "activeMediaId=${playbackGen?.mediaId.orEmpty()}"
            )
            return
        }
        val state = GeckoMediaBridge.state
        // While a transition is under way, position and duration may belong to the previous item,
        // so nothing is decided yet.
        if (state.transitioning) return scheduleCompletionWatchdogTick(watchdogGeneration, expectedMediaId, expectedPlaybackGeneration)
        // With no known duration, e.g. 0 during loading, an end cannot be judged.
        if (state.durationMs <= 0L) return scheduleCompletionWatchdogTick(watchdogGeneration, expectedMediaId, expectedPlaybackGeneration)
        val currentPositionMs = GeckoMediaBridge.estimatedPositionMs
        // The playback context's media must match both the tick's media and the active
        // generation's media, else the chain ends.
        val currentMediaId = MelneMexPlaybackContext.current?.videoId.orEmpty()
        if (currentMediaId != expectedMediaId || currentMediaId != playbackGen.mediaId) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_WATCHDOG_IGNORED",
                "generation=$expectedPlaybackGeneration mediaId=$currentMediaId activeMediaId=${playbackGen.mediaId}"
            )
            return
        }

        // The same observation also passes the media's terminal evidence and whether a real
        // position was seen recently.
        val decision = completionWatchdog.observe(
            currentMediaId,
            currentPositionMs,
            state.durationMs,
            state.playing,
            state.transitioning,
            SystemClock.elapsedRealtime(),
            expectedPlaybackGeneration,
            MelneMexUiBridge.hasTerminalMediaEvidence(currentMediaId),
            GeckoMediaBridge.hasRecentRealPosition()
        )

        // Read again for the diagnostic key and record; they are not used for the decision itself.
        val realPositionConfirmed = GeckoMediaBridge.hasRecentRealPosition()
        val terminalCallbackSeen = MelneMexUiBridge.hasTerminalMediaEvidence(currentMediaId)
        // Position is left out on purpose, so moving playback does not relog. For example
        // "CANDIDATE|playing=true|transitioning=false|realPosition=true|terminal=false|duration=240000"
        // is written once until any part changes.
        val diagnosticKey = buildString {
            append(decision)
            append('|')
            append("playing=")
            append(state.playing)
            append('|')
            append("transitioning=")
            append(state.transitioning)
            append('|')
            append("realPosition=")
            append(realPositionConfirmed)
            append('|')
            append("terminal=")
            append(terminalCallbackSeen)
            append('|')
            append("duration=")
            append(state.durationMs)
        }
        if (diagnosticKey != lastWatchdogDecisionDiagnosticKey) {
            lastWatchdogDecisionDiagnosticKey = diagnosticKey
            MelneMexPlaybackDiagnostics.record(
                "END_DECISION",
                "mediaId=$currentMediaId generation=$expectedPlaybackGeneration source=watchdog " +
                    "decision=$decision positionMs=$currentPositionMs " +
                    "durationMs=${state.durationMs} realPosition=$realPositionConfirmed " +
                    "terminal=$terminalCallbackSeen"
            )
        }

        when (decision) {
            CompletionWatchdogDecision.CONFIRMED -> {
                // Passes the estimated position and bridge duration on to the natural-end path.
                confirmWatchdogCompletion(currentPositionMs, state.durationMs)
            }
            CompletionWatchdogDecision.CANDIDATE -> {
                MelneMexPlaybackDiagnostics.record("WATCHDOG_END_CANDIDATE", "mediaId=$currentMediaId positionMs=$currentPositionMs durationMs=${state.durationMs}")
            }
            else -> Unit
        }

        // Recommendations are only topped up while the item is really playing.
        if (state.playing) requestRecommendationRefillIfNeeded(currentMediaId, expectedPlaybackGeneration)
        scheduleCompletionWatchdogTick(watchdogGeneration, expectedMediaId, expectedPlaybackGeneration)
    }

    fun stopCompletionWatchdog(reason: String) {
        // Bumping the generation disables chains whose messages were already taken off the queue;
        // removing all messages drops the queued ones. The handler holds nothing but watchdog
        // ticks.
        completionWatchdogGeneration += 1L
        completionWatchdogHandler.removeCallbacksAndMessages(null)
        lastWatchdogDecisionDiagnosticKey = null
        MelneMexPlaybackDiagnostics.record("WATCHDOG_STOPPED", "reason=$reason")
    }

    private fun requestRecommendationRefillIfNeeded(mediaId: String, playbackGeneration: Long) {
        // Items left after the current one. For example size 10 and index 4 leave 5, which is few
        // enough to ask for more; index 3 leaves 6 and returns.
        val remaining = MelneMexPlaybackQueue.size() - MelneMexPlaybackQueue.index() - 1
        if (remaining > 5) return
        // Key of media, generation, index and size. For example "abc:7:4:10" asks only once for
        // that queue position.
        val key = "$mediaId:$playbackGeneration:${MelneMexPlaybackQueue.index()}:${MelneMexPlaybackQueue.size()}"
        if (key == lastRecommendationRefillKey) return
        if (MelneMexUiBridge.requestMoreRecommendations(mediaId)) {
            // Stored only when the bridge accepted the request, so a refused request is tried
            // again on the next tick 750 ms later.
            lastRecommendationRefillKey = key
            MelneMexPlaybackDiagnostics.record(
                "RECOMMENDATION_REFILL_REQUESTED",
                "mediaId=$mediaId generation=$playbackGeneration remaining=$remaining"
            )
        }
    }

    /**
     * Ends playback of the current identity. A pending pause observation is invalidated first. A
     * load failure for another identity is ignored. Coordinator and continuation are closed, and
     * if neither had anything open the call stops there. Then autoplay is cancelled and the bridge
     * marked terminal. Only a load failure also revokes authorization, releases the wake lock and
     * stops progress and presence.
     */
    private fun finishTerminalPlayback(
        reason: String,
        loadFailureIdentity: MelneMexPlaybackGeneration? = null
    ) {
        invalidatePauseObservation("terminal")
        val activeGeneration = playbackGenerations.current()
        // With no active generation this becomes id 0 and an empty media id, so any
        // loadFailureIdentity then differs and is ignored as stale.
        val observedIdentity = MelneMexPlaybackGeneration(
            activeGeneration?.id ?: 0L,
            activeGeneration?.mediaId.orEmpty()
        )
        if (loadFailureIdentity != null && loadFailureIdentity != observedIdentity) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_LOAD_FAILURE_IGNORED",
                "mediaId=${loadFailureIdentity.mediaId} generation=${loadFailureIdentity.id} " +
                    "activeMediaId=${observedIdentity.mediaId} activeGeneration=${observedIdentity.id}"
            )
            return
        }

        // The coordinator is told about a failure only when a load-failure identity was given;
        // otherwise it counts as not accepted.
        val coordinatorAccepted = loadFailureIdentity?.let(playbackCoordinator::onLoadFailed) ?: false
        val confirmedMediaId = activeGeneration?.mediaId
        val continuationClosed = MelneMexPlaybackContinuation.markTerminal(
            confirmedMediaId,
            activeGeneration?.id ?: 0L
        )
        // Neither state machine had an open episode for this identity, so it was already closed
        // and no effects run twice.
        if (!continuationClosed && !coordinatorAccepted) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_SERVICE_STOP_IGNORED",
                "reason=$reason activeMediaId=${activeGeneration?.mediaId.orEmpty()} " +
                    "activeGeneration=${activeGeneration?.id ?: 0L}"
            )
            return
        }

        // Order matters: autoplay is cancelled before the bridge goes terminal, so no pending
        // autoplay can restart the closed identity.
        autoPlayState.cancelForTerminal(observedIdentity)
        GeckoMediaBridge.markTerminal(observedIdentity)
        if (loadFailureIdentity != null) {
            MelneMexUiBridge.revokeMediaPlaybackAuthorization(observedIdentity)
            MelneMexPlaybackWakeLock.release(
                "load_failure_$reason",
                observedIdentity.mediaId,
                observedIdentity.id
            )
            MelneMexPlaybackProgressTracker.onPlaybackStopped("load_failure_$reason")
            ZunoPresenceManager.playbackStopped()
            MelneMexPlaybackDiagnostics.record(
                "LOAD_FAILURE_CONFIRMED",
                "reason=$reason mediaId=${observedIdentity.mediaId} " +
                    "generation=${observedIdentity.id} coordinatorClosed=$coordinatorAccepted " +
                    "continuationClosed=$continuationClosed"
            )
        }
        MelneMexPlaybackDiagnostics.record(
            "TERMINAL_STOP_CONFIRMED",
            "reason=$reason activeMediaId=${activeGeneration?.mediaId.orEmpty()} " +
                "activeGeneration=${activeGeneration?.id ?: 0L}"
        )
        Log.i(
            "MelneMexMedia",
            "TERMINAL_STOP_CONFIRMED reason=$reason mediaId=${activeGeneration?.mediaId.orEmpty()} " +
                "generation=${activeGeneration?.id ?: 0L}"
        )
    }

    /**
     * Hands a watchdog-confirmed end to the natural-end path as if the media had stopped at the
     * observed position. terminalConfirmation true passes the STOP and terminal-evidence gates
     * there. Without an active generation nothing happens.
     */
    private fun confirmWatchdogCompletion(positionMs: Long, durationMs: Long) {
        val activeMediaId = MelneMexPlaybackContext.current?.videoId.orEmpty()
        val generation = playbackGenerations.current() ?: return
        MelneMexPlaybackDiagnostics.record("WATCHDOG_END_CONFIRMED", "mediaId=$activeMediaId positionMs=$positionMs durationMs=$durationMs")
        maybeAdvanceAfterNaturalEnd(
            state = GeckoMediaBridge.state.copy(playing = false, durationMs = durationMs, positionMs = positionMs),
            mediaSession = activeMediaSession,
            trigger = "watchdog",
            source = MelneMexCompletionSource.WATCHDOG,
            terminalConfirmation = true,
            completedMediaId = activeMediaId,
            completedGeneration = generation.id
        )
    }

    /**
     * Writes one analytics event if the presence context exists. The dedupe key joins event,
     * trimmed video id, trigger and queue index, e.g. "playback_auto_next_failed:abc:watchdog:3".
     */
    private fun recordAutoNextEvent(eventType: String, videoId: String?, source: String, hasNext: Boolean) {
        val context = presenceContext ?: return
        val safeVideoId = videoId.orEmpty().trim()
        ZunoPlaybackAnalytics.record(
            context,
            eventType,
            mapOf(
                "trigger" to source,
                "videoId" to safeVideoId,
                "queueSize" to MelneMexPlaybackQueue.size().toString(),
                "queueIndex" to MelneMexPlaybackQueue.index().toString(),
                "hasNext" to hasNext.toString(),
                "foreground" to "unknown"
            ),
            "$eventType:$safeVideoId:$source:${MelneMexPlaybackQueue.index()}"
        )
    }

    /**
     * Turns page recommendations into queue items only while currentVideoId (trimmed) is still the
     * playing item, and returns how many were appended; a stale batch returns 0.
     */
    internal fun acceptRecommendations(
        currentVideoId: String,
        recommendations: List<ZunoRecommendationItem>
    ): Int {
        val activeTrack = MelneMexPlaybackContext.current
        if (activeTrack == null || activeTrack.videoId != currentVideoId.trim()) {
            MelneMexPlaybackDiagnostics.record(
                "RECOMMENDATIONS_IGNORED_STALE",
                "currentVideoId=${currentVideoId.trim()} activeMediaId=${activeTrack?.videoId.orEmpty()}"
            )
            return 0
        }

        val planned = MelneMexUpNextPlanner.fromRecommendations(activeTrack, recommendations)
        val appended = MelneMexPlaybackQueue.appendItems(planned)
        MelneMexPlaybackDiagnostics.record(
            "RECOMMENDATIONS_PLANNED",
            "mediaId=${activeTrack.videoId} candidates=${recommendations.size} " +
                "planned=${planned.size} appended=$appended"
        )
        return appended
    }

    /**
     * Route-active minimums handed to the auto-next guard: 5 s for callback and stop sources, and
     * a shorter 1.5 s when the watchdog confirms the end.
     */
    internal const val AUTO_NEXT_MIN_ROUTE_ACTIVE_MS = 5_000L
    internal const val WATCHDOG_MIN_ROUTE_ACTIVE_MS = 1_500L
    /**
     * Wait before reconcileRejectedStop decides on its own when the element query has not
     * answered.
     */
    private const val STOP_RECONCILIATION_DELAY_MS = 1_500L

    /**
     * Decides what a reported end means. The gates run in order: stale identity, STOP needing
     * reconciliation, missing terminal evidence, ended while paused, advance to the next item,
     * queue out of sync, and finally queue exhausted. Returns true only when nextMedia was called.
     */
    internal fun maybeAdvanceAfterNaturalEnd(
        state: GeckoMediaState,
        mediaSession: MediaSession?,
        trigger: String,
        source: MelneMexCompletionSource = MelneMexCompletionSource.CALLBACK,
        terminalConfirmation: Boolean = false,
        completedMediaId: String? = null,
        completedGeneration: Long? = null
    ): Boolean {
        val queueVideo = MelneMexPlaybackQueue.current()
        val contextVideo = MelneMexPlaybackContext.current
        val videoId = queueVideo?.videoId
        val activeGeneration = playbackGenerations.current()

        // Stale-completion check only when the caller named the completed media; the policy also
        // compares the queue and context items.
        if (completedMediaId != null && !MelneMexNaturalEndIdentityPolicy.isCurrent(
                completedMediaId,
                completedGeneration,
                activeGeneration,
                queueVideo?.videoId,
                contextVideo?.videoId
            )
        ) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_COMPLETION_IGNORED",
                "mediaId=$completedMediaId generation=${completedGeneration ?: 0} activeMediaId=${activeGeneration?.mediaId.orEmpty()} activeGeneration=${activeGeneration?.id ?: 0} queueCurrent=${queueVideo?.videoId.orEmpty()} contextCurrent=${contextVideo?.videoId.orEmpty()}"
            )
            return false
        }

        // Queue and playback context must point at the same video; otherwise auto-next cannot tell
        // which item really ended.
        val videoIdsAligned = queueVideo != null &&
            contextVideo != null &&
            queueVideo.videoId == contextVideo.videoId
        val hasNext = MelneMexPlaybackQueue.hasNext()
        val identity = activeGeneration?.let {
            MelneMexPlaybackGeneration(it.id, it.mediaId)
        }

        // A STOP without confirmation is not trusted as an end. The identity is marked pending
        // before reconcileRejectedStop, because that call and its replies test
        // naturalEndReconciliationPending.
        if (source == MelneMexCompletionSource.STOP && !terminalConfirmation) {
            if (identity != null && !admitOpenPlaybackIdentity(identity, "natural_end_stop")) return false
            naturalEndReconciliationPending = identity
            MelneMexPlaybackDiagnostics.record(
                "END_DECISION",
                "mediaId=${videoId.orEmpty()} generation=${activeGeneration?.id ?: 0} accepted=false reason=STOP_RECONCILIATION_REQUIRED source=$source"
            )
            reconcileRejectedStop(identity, state.playing, naturalEndReconciliation = true)
            return false
        }

        // Sources whose requiresTerminalEvidence() is true are refused until a caller passes
        // terminalConfirmation.
        if (source.requiresTerminalEvidence() && !terminalConfirmation) {
            MelneMexPlaybackDiagnostics.record(
                "END_DECISION",
                "mediaId=${videoId.orEmpty()} generation=${activeGeneration?.id ?: 0} accepted=false reason=TERMINAL_EVIDENCE_REQUIRED source=$source"
            )
            return false
        }

        // Ended while the user had paused: the item is closed as terminal instead of advancing.
        // The result is false even when the close was accepted, because no next item starts.
        if (videoIdsAligned && hasNext && !state.requestedPlayWhenReady && terminalConfirmation) {
            val pausedIdentity = activeGeneration?.let {
                MelneMexPlaybackGeneration(it.id, it.mediaId)
            }
            if (pausedIdentity != null &&
                playbackCoordinator.acceptNaturalEndResult(pausedIdentity, false) ==
                NaturalEndResult.ACCEPTED_TERMINAL
            ) {
                MelneMexUiBridge.consumeTerminalMediaEvidence(videoId.orEmpty())
                MelneMexPlaybackProgressTracker.onPlaybackCompleted()
                MelneMexPlaybackWakeLock.release(
                    "natural_end_while_paused",
                    videoId,
                    activeGeneration?.id
                )
                finishTerminalPlayback("natural_end_while_paused")
            }
            return false
        }

        if (videoIdsAligned && hasNext) {
            // Neither a known nor a passed-in session exists to drive the next item, so playback
            // ends here; the failure is logged once per video by the failure key.
            if (activeMediaSession == null && mediaSession == null) {
                val failureKey = "${videoId}:NO_MEDIA_SESSION"
                if (failureKey != lastAutoNextFailureKey) {
                    lastAutoNextFailureKey = failureKey
                    Log.d(TAG, "ZUNO_AUTO_NEXT advance_failed reason=NO_MEDIA_SESSION videoId=$videoId")
                    recordAutoNextEvent("playback_auto_next_failed", videoId, trigger, hasNext)
                }
                MelneMexPlaybackWakeLock.release(
                    "natural_end_no_session",
                    videoId,
                    activeGeneration?.id
                )
                finishTerminalPlayback("no_media_session")
                return false
            }
            // contextVideo cannot be null here because videoIdsAligned required it.
            val decisionVideoId = contextVideo.videoId
            val minRouteActiveMs =
                if (source == MelneMexCompletionSource.WATCHDOG) {
                    WATCHDOG_MIN_ROUTE_ACTIVE_MS
                } else {
                    AUTO_NEXT_MIN_ROUTE_ACTIVE_MS
                }
            // The guard gets both the context and queue ids, the timing and the state flags, plus
            // the route minimum chosen above.
            val autoNextAllowed = autoNextGuard.canAdvance(
                decisionVideoId,
                videoId,
                state.positionMs,
                state.durationMs,
                state.playing,
                state.transitioning,
                hasNext,
                minRouteActiveMs,
                terminalConfirmation
            )
            MelneMexPlaybackDiagnostics.record(
                "END_DECISION",
                "mediaId=$decisionVideoId generation=${activeGeneration?.id ?: 0} source=$source accepted=$autoNextAllowed terminalConfirmation=$terminalConfirmation positionMs=${state.positionMs} durationMs=${state.durationMs}"
            )
            // Refused advance: unless a transition is under way, the item is shown as paused and
            // not playing, so controls stay usable.
            if (!autoNextAllowed) {
                if (!state.transitioning) {
                    // Reads the generation again; this local shadows the one from the start of the
                    // method.
                    val activeGeneration = playbackGenerations.current()
                    MelneMexPlaybackContinuation.markPaused(
                        activeGeneration?.mediaId,
                        activeGeneration?.id ?: 0L
                    )
                    GeckoMediaBridge.update { it.copy(playing = false, transitioning = false) }
                }
                return false
            }
            // Authorization is asked for the decision video under the current generation id.
            val authorizationIdentity = activeGeneration?.let {
                MelneMexPlaybackGeneration(
                    it.id,
                    decisionVideoId
                )
            }
            if (!readNewPlaybackAuthorization(
                    authorizationIdentity,
                    "natural_end_transition"
                )
            ) {
                MelneMexPlaybackDiagnostics.record(
                    "NATURAL_END_TRANSITION_REJECTED",
                    "mediaId=$decisionVideoId generation=${activeGeneration?.id ?: 0} reason=ENTITLEMENT_REQUIRED"
                )
                // Without authorization the episode is closed as failed instead of being left
                // open.
                authorizationIdentity?.let { closeNaturalEndAsFailure(it, "entitlement_required") }
                return false
            }
            // The coordinator must answer ACCEPTED_ADVANCE for this identity; any other answer
            // leaves the item as it is.
            if (authorizationIdentity == null ||
                playbackCoordinator.acceptNaturalEndResult(authorizationIdentity, hasNext) !=
                NaturalEndResult.ACCEPTED_ADVANCE
            ) {
                MelneMexPlaybackDiagnostics.record(
                    "NATURAL_END_TRANSITION_REJECTED",
                    "mediaId=$decisionVideoId generation=${activeGeneration?.id ?: 0} phase=${playbackCoordinator.snapshot().phase} hasNext=$hasNext"
                )
                return false
            }
            // The guard commit is the last gate before any side effect.
            if (!autoNextGuard.commitAdvance(decisionVideoId)) {
                MelneMexPlaybackDiagnostics.record(
                    "NATURAL_END_TRANSITION_REJECTED",
                    "mediaId=$decisionVideoId generation=${activeGeneration?.id ?: 0} reason=GUARD_COMMIT_REJECTED"
                )
                return false
            }
            MelneMexPlaybackProgressTracker.onPlaybackCompleted()
            // Adopts the callback's session only when none is active, so an existing session is
            // never replaced here.
            if (mediaSession != null && activeMediaSession == null) {
                activeMediaSession = mediaSession
            }
            // The wake lock is taken before the next load begins, so the device stays awake across
            // the switch.
            MelneMexPlaybackWakeLock.acquire(
                "natural_end_transition",
                videoId,
                activeGeneration?.id
            )

            Log.d(
                TAG,
                "ZUNO_AUTO_NEXT advance_attempted trigger=$trigger videoId=$videoId positionMs=${state.positionMs} durationMs=${state.durationMs} queueSize=${MelneMexPlaybackQueue.size()} queueIndex=${MelneMexPlaybackQueue.index()} hasNext=$hasNext sessionAvailable=${activeMediaSession != null}",
            )
            recordAutoNextEvent("playback_auto_next_triggered", videoId, trigger, hasNext)
            lastAutoNextFailureKey = null
            MelneMexPlaybackDiagnostics.record(
                "AUTO_NEXT_BEGIN",
                "mediaId=$videoId generation=${activeGeneration?.id ?: 0} source=$trigger queueSize=${MelneMexPlaybackQueue.size()}"
            )
            // The completed ids are handed on, so nextMedia repeats the stale check against the
            // queue before it advances.
            nextMedia(
                "auto_$trigger",
                completedMediaId = completedMediaId ?: videoId,
                completedGeneration = completedGeneration ?: activeGeneration?.id
            )
            return true
        }

        // Queue and context disagree, so neither an advance nor a terminal close is safe to
        // decide.
        if (!videoIdsAligned) {
            MelneMexPlaybackDiagnostics.record(
                "END_DECISION",
                "mediaId=${videoId.orEmpty()} generation=${activeGeneration?.id ?: 0} accepted=false reason=QUEUE_NOT_SYNCED source=$source"
            )
            return false
        }

        val terminalIdentity = activeGeneration?.let {
            MelneMexPlaybackGeneration(it.id, it.mediaId)
        }
        // With no active generation the result is REJECTED.
        val terminalResult = terminalIdentity?.let {
            playbackCoordinator.acceptNaturalEndResult(it, false)
        } ?: NaturalEndResult.REJECTED
        if (terminalResult != NaturalEndResult.ACCEPTED_TERMINAL) {
            MelneMexPlaybackDiagnostics.record(
                "END_DECISION",
                "mediaId=${videoId.orEmpty()} generation=${activeGeneration?.id ?: 0} accepted=false reason=$terminalResult source=$source"
            )
            return false
        }
        if (terminalConfirmation) {
            MelneMexUiBridge.consumeTerminalMediaEvidence(videoId.orEmpty())
        }
        // Logged only when the item had a real position and duration. Here videoIdsAligned is
        // always true, so the reason is always NO_NEXT.
        if (state.durationMs > 0 && state.positionMs > 0) {
            val failureKey = "${videoId}:${if (videoIdsAligned) "NO_NEXT" else "QUEUE_NOT_SYNCED"}"
            if (failureKey != lastAutoNextFailureKey) {
                lastAutoNextFailureKey = failureKey
                Log.d(
                    TAG,
                    "ZUNO_AUTO_NEXT advance_failed reason=${if (videoIdsAligned) "NO_NEXT" else "QUEUE_NOT_SYNCED"} videoId=$videoId queueSize=${MelneMexPlaybackQueue.size()} queueIndex=${MelneMexPlaybackQueue.index()} hasNext=$hasNext",
                )
                recordAutoNextEvent("playback_auto_next_failed", videoId, trigger, hasNext)
            }
        }
        MelneMexPlaybackWakeLock.release("natural_end_no_next", videoId, activeGeneration?.id)
        MelneMexPlaybackProgressTracker.onPlaybackCompleted()

        // Queue exhausted: no load-failure identity is passed, so authorization and presence are
        // left to the plain terminal close.
        finishTerminalPlayback("queue_exhausted")
        return false
    }

    /**
     * When Gecko reports STOP without a proven boundary, query the element in the current
     * WebContent process.
     */
    internal fun reconcileRejectedStop(
        transitionIdentity: MelneMexPlaybackGeneration?,
        observedPlaying: Boolean,
        naturalEndReconciliation: Boolean = false
    ) {
        // No identity, or one whose natural-end reconciliation already failed, means nothing to
        // query.
        if (transitionIdentity == null ||
            !admitOpenPlaybackIdentity(transitionIdentity, "stop_reconciliation")
        ) {
            return
        }
        // Only names the episode for diagnostics passed to closeRejectedNaturalEndAsFailure.
        val stopSource = if (naturalEndReconciliation) {
            "NATURAL_END_STOP"
        } else {
            "STOP_CALLBACK"
        }
        // Tells the watchdog a STOP was seen before the element is asked.
        completionWatchdog.markObservedStop()

        // This request's id; any later request, resolve or new playback bumps the counter and
        // thereby silences this request's reply and timeout.
        val requestId = ++stopReconciliationRequestId
        // Captured when the request is sent, so later diagnostics compare with the episode that
        // was current then.
        val episodeTokenHash = MelneMexUiBridge.diagnosticEpisodeTokenHash()
        // Filled either by the bridge's request id callback or by the first reply; used only as
        // text in failure diagnostics.
        var naturalEndRequestId: Long? = null
        MelneMexPlaybackDiagnostics.record(
            "STOP_RECONCILIATION_REQUESTED",
            "mediaId=${transitionIdentity.mediaId} generation=${transitionIdentity.id} observedPlaying=$observedPlaying evidence=element_query",
        )
        val requested = MelneMexUiBridge.requestMediaReconciliation(
            transitionIdentity,
            { reconciliation ->
                // No answer in time: the timeout posted below decides the stop.
                if (reconciliation == null) return@requestMediaReconciliation
                // A reply that carries an older request id is dropped; a reply without any request
                // id is accepted.
                if (reconciliation.requestId != null && reconciliation.requestId != stopReconciliationRequestId) {
                    return@requestMediaReconciliation
                }
                if (naturalEndReconciliation && naturalEndRequestId == null) {
                    naturalEndRequestId = reconciliation.requestId
                }
                // A reply arrived, so the timeout posted below must not decide as well.
                stopReconciliationHandler.removeCallbacksAndMessages(null)
                when (val outcome = decideRejectedStopReconciliation(reconciliation, playbackCoordinator)) {
                    // Continue means the element keeps going. For a natural end this contradicts
                    // the reported end and closes the episode as failed; for a plain STOP the
                    // keep-alive resyncs and the bridge state is refreshed.
                    StopReconciliationOutcome.Continue ->
                        if (naturalEndReconciliation) {
                            MelneMexPlaybackDiagnostics.record(
                                "NATURAL_END_CONTINUE_REJECTED",
                                "mediaId=${transitionIdentity.mediaId} generation=${transitionIdentity.id} requestId=${reconciliation.requestId ?: -1} origin=${reconciliation.mediaOrigin}",
                            )
                            closeRejectedNaturalEndAsFailure(
                                transitionIdentity,
                                "stale_content_origin",
                                reconciliation.requestId?.toString() ?: "unavailable",
                                stopSource,
                                episodeTokenHash,
                            )
                        } else {
                            GeckoPlaybackKeepAlive.forceResyncToRouteTruth()
                            GeckoMediaBridge.refreshPlaybackState(playbackDiagnosticsActive = true)
                        }
                    // The page expects playback to resume. A natural end cannot accept that and
                    // fails; a plain STOP sends play again.
                    StopReconciliationOutcome.ResumeExpectedPlayback ->
                        if (naturalEndReconciliation) {
                            closeRejectedNaturalEndAsFailure(
                                transitionIdentity,
                                "resume_mutation_rejected",
                                reconciliation.requestId?.toString() ?: "unavailable",
                                stopSource,
                                episodeTokenHash,
                            )
                        } else {
                            GeckoPlaybackKeepAlive.emitPlay()
                        }
                    StopReconciliationOutcome.UserPauseProven,
                    StopReconciliationOutcome.CompletionProven -> {
                        val completionProven = outcome is StopReconciliationOutcome.CompletionProven
                        // The commit block always yields ACCEPTED_TERMINAL, so any other result
                        // comes from commitTerminalOnce itself and leads to the no-op record.
                        val result = playbackGenerations.commitTerminalOnce(transitionIdentity.id) {
                            NaturalEndResult.ACCEPTED_TERMINAL
                        }
                        if (result == NaturalEndResult.ACCEPTED_TERMINAL) {
                            // A proven user pause stops progress as paused; a proven completion is
                            // counted as completed by finishTerminalPlayback instead.
                            if (!completionProven) {
                                MelneMexPlaybackProgressTracker.onPlaybackPaused()
                            }
                            MelneMexPlaybackWakeLock.release(
                                if (completionProven) {
                                    "stop_reconciled_ended_strong"
                                } else {
                                    "stop_reconciled_pause"
                                },
                                transitionIdentity.mediaId,
                                transitionIdentity.id,
                            )
                            if (completionProven) {
                                finishTerminalPlayback("stop_ended_strong", transitionIdentity)
                            } else {
                                MelneMexPlaybackContinuation.markPaused(
                                    transitionIdentity.mediaId,
                                    transitionIdentity.id,
                                )
                                // A negative reported position is stored as 0, e.g. -20 becomes 0.
                                GeckoMediaBridge.update {
                                    it.copy(
                                        playing = false,
                                        positionMs = reconciliation.positionMs.coerceAtLeast(0L),
                                        transitioning = false,
                                        terminalCompletion = false,
                                    )
                                }
                            }
                        } else {
                            MelneMexPlaybackDiagnostics.record(
                                "STOP_RECONCILIATION_NOOP",
                                "mediaId=${transitionIdentity.mediaId} generation=${transitionIdentity.id} outcome=$outcome result=$result",
                            )
                        }
                    }
                }
            },
            { bridgeRequestId -> naturalEndRequestId = bridgeRequestId },
        )
        // The bridge could not send the query. A natural end closes as failed with reason
        // "unavailable"; a plain STOP is only recorded as inconclusive.
        if (!requested) {
            if (naturalEndReconciliation) {
                closeRejectedNaturalEndAsFailure(
                    transitionIdentity,
                    "unavailable",
                    naturalEndRequestId?.toString() ?: "unknown",
                    stopSource,
                    episodeTokenHash,
                )
            } else {
                MelneMexPlaybackDiagnostics.record(
                    "STOP_RECONCILIATION_INCONCLUSIVE",
                    "mediaId=${transitionIdentity.mediaId} generation=${transitionIdentity.id} reason=unavailable",
                )
            }
            return
        }
        // Decide the stop on our own if the element query has not answered in time.
        stopReconciliationHandler.postDelayed({
            // Only the latest request may decide; a resolve or a newer request has bumped the
            // counter.
            if (stopReconciliationRequestId != requestId) return@postDelayed
            when (
                decideRejectedStopTimeout(
                    naturalEndWatchdogTerminal = naturalEndReconciliation,
                )
            ) {
                StopReconciliationOutcome.CompletionProven -> {
                    // If terminal evidence for the media is found and consumed at this point, the
                    // end is treated as ambiguous and the episode is closed as failed instead of
                    // completed.
                    if (naturalEndReconciliation &&
                        MelneMexUiBridge.consumeTerminalMediaEvidence(transitionIdentity.mediaId)
                    ) {
                        closeNaturalEndAsFailure(
                            transitionIdentity,
                            "ambiguous_terminal_evidence",
                        )
                        return@postDelayed
                    }
                    val result = playbackGenerations.commitTerminalOnce(transitionIdentity.id) {
                        NaturalEndResult.ACCEPTED_TERMINAL
                    }
                    if (result == NaturalEndResult.ACCEPTED_TERMINAL) {
                        // Marks the item fully played: duration becomes at least 1 and position
                        // equals it. A duration of 0 gives 1 and 1; 240_000 gives 240_000 and
                        // 240_000.
                        GeckoMediaBridge.update {
                            it.copy(
                                playing = false,
                                durationMs = it.durationMs.coerceAtLeast(1L),
                                positionMs = it.durationMs.coerceAtLeast(1L),
                                transitioning = false,
                                terminalCompletion = true,
                            )
                        }
                        MelneMexPlaybackProgressTracker.onPlaybackCompleted()
                        MelneMexPlaybackWakeLock.release(
                            "natural_end_stop_watchdog",
                            transitionIdentity.mediaId,
                            transitionIdentity.id,
                        )
                        finishTerminalPlayback("stop_reconciliation_timeout", transitionIdentity)
                    } else {
                        MelneMexPlaybackDiagnostics.record(
                            "STOP_RECONCILIATION_TIMEOUT_NOOP",
                            "mediaId=${transitionIdentity.mediaId} generation=${transitionIdentity.id} result=$result",
                        )
                    }
                }
                // Without an answer, a still active content process is no proof of an end; only a
                // natural-end episode is closed as failed, a plain STOP is left alone.
                StopReconciliationOutcome.Continue ->
                    if (naturalEndReconciliation) {
                        closeNaturalEndAsFailure(transitionIdentity, "active_webcontent_without_proven_end")
                    }
                else ->
                    if (naturalEndReconciliation) {
                        closeNaturalEndAsFailure(
                            transitionIdentity,
                            "reconciliation_timeout",
                        )
                    }
            }
        }, STOP_RECONCILIATION_DELAY_MS)
    }

    /**
     * Applies one element query reply to a stop reconciliation. The reply is first graded into a
     * validation and reason that are recorded together. The same order then decides the action:
     * stale request, stale identity, closed episode, no result, identity mismatch, terminal
     * evidence, and finally the observed state.
     */
    private fun handleRejectedStopReconciliation(
        engineRequestId: Long,
        requestIdHolder: Ref.ObjectRef<Long?>,
        generation: MelneMexPlaybackGeneration,
        naturalEnd: Boolean,
        origin: String,
        episodeTokenHash: String,
        result: MelneMexUiBridge.MediaReconciliation?,
    ) {
        val latest = playbackGenerations.current()
        // A newer stop reconciliation exists, so this reply no longer owns the outcome.
        val staleRequest = engineRequestId != stopReconciliationRequestId
        val requestId = requestIdHolder.element?.toString() ?: "unknown"
        val staleIdentity = latest?.id != generation.id || latest.mediaId != generation.mediaId
        // For a natural end, the episode is closed once pending no longer names this identity.
        val episodeClosed = naturalEnd && naturalEndReconciliationPending != generation
        // Mismatch when the URL names other media, or when a content id is present and names other
        // media; a missing content id alone is no mismatch.
        val observedIdentityMismatch = result?.let {
            it.observedUrlVideoId != generation.mediaId ||
                it.observedContentId?.let { observed -> observed != generation.mediaId } == true
        } == true
        val observedContentIdMismatch = result != null && result.observedContentId != null &&
            result.observedContentId != generation.mediaId
        // An ended element with matching or absent content id plus terminal evidence outweighs a
        // URL mismatch. For expected "a", URL "b", no content id, ended and evidence present, the
        // grade is ACCEPTED_TERMINAL_EVIDENCE, not REJECTED_IDENTITY.
        val terminalBindingEvidence = naturalEnd &&
            result != null &&
            result.ended &&
            !observedContentIdMismatch &&
            MelneMexUiBridge.hasTerminalMediaEvidence(generation.mediaId)
        // Branch order matches the action code below, so the recorded validation names the branch
        // that really runs.
        val validation = when {
            staleRequest -> "REJECTED_STALE_REQUEST"
            staleIdentity -> "REJECTED_STALE_IDENTITY"
            episodeClosed -> "REJECTED_EPISODE_CLOSED"
            result == null -> "INCONCLUSIVE_NO_RESULT"
            observedIdentityMismatch && !terminalBindingEvidence -> "REJECTED_IDENTITY"
            terminalBindingEvidence -> "ACCEPTED_TERMINAL_EVIDENCE"
            else -> "OBSERVED"
        }
        val reason = when {
            staleRequest -> "request_id_stale"
            staleIdentity -> "identity_stale"
            episodeClosed -> "episode_already_resolved"
            result == null -> "no_result"
            observedIdentityMismatch && !terminalBindingEvidence -> "observed_identity_mismatch"
            terminalBindingEvidence -> "terminal_binding_evidence"
            else -> "observation_received"
        }
        recordStopReconciliationResult(
            requestId = requestId,
            engineRequestId = engineRequestId,
            origin = origin,
            expectedIdentity = generation,
            expectedEpisodeTokenHash = episodeTokenHash,
            result = result,
            validation = validation,
            reason = reason,
        )
        // Returns before touching the handler, so the newer request's timeout stays queued.
        if (staleRequest) return
        // The current request owns the episode; cancel its pending deadline.
        stopReconciliationHandler.removeCallbacksAndMessages(null)
        if (staleIdentity) {
            MelneMexPlaybackDiagnostics.record(
                "STOP_RECONCILIATION_IGNORED_STALE",
                "mediaId=${generation.mediaId} generation=${generation.id}",
            )
            return
        }
        if (episodeClosed) {
            MelneMexPlaybackDiagnostics.record(
                "STOP_RECONCILIATION_IGNORED_STALE",
                "mediaId=${generation.mediaId} generation=${generation.id} reason=episode_already_resolved",
            )
            return
        }
        // Without a result a natural end closes as failed and a plain STOP stays inconclusive.
        if (result == null) {
            if (naturalEnd) {
                closeRejectedNaturalEndAsFailure(
                    identity = generation,
                    reason = "no_result",
                    requestId = requestId,
                    origin = origin,
                    episodeTokenHash = episodeTokenHash,
                )
            } else {
                MelneMexPlaybackDiagnostics.record(
                    "STOP_RECONCILIATION_INCONCLUSIVE",
                    "mediaId=${generation.mediaId} generation=${generation.id} reason=no_result",
                )
            }
            return
        }
        if (observedIdentityMismatch && !terminalBindingEvidence) {
            if (naturalEnd) {
                closeRejectedNaturalEndAsFailure(
                    identity = generation,
                    reason = "observed_identity_mismatch",
                    requestId = requestId,
                    origin = origin,
                    episodeTokenHash = episodeTokenHash,
                )
            } else {
                MelneMexPlaybackDiagnostics.record(
                    "STOP_RECONCILIATION_INCONCLUSIVE",
                    "mediaId=${generation.mediaId} generation=${generation.id} " +
                        "reason=observed_identity_mismatch observedUrlVideoId=${result.observedUrlVideoId.orEmpty()}",
                )
            }
            return
        }
        if (terminalBindingEvidence) {
            recordStopReconciliationQueueSnapshot(
                identity = generation,
                requestId = requestId,
                origin = origin,
                episodeTokenHash = episodeTokenHash,
                reason = "terminal_binding_evidence",
            )
            MelneMexPlaybackDiagnostics.record(
                "STOP_RECONCILIATION_TERMINAL_BINDING_ACCEPTED",
                "mediaId=${generation.mediaId} generation=${generation.id} observedUrlVideoId=${result.observedUrlVideoId.orEmpty()} " +
                    "observedContentId=${result.observedContentId.orEmpty()} " +
                    "source=${result.observationSource}",
            )
            // Pending is cleared first; then the STOP source with terminalConfirmation true passes
            // the reconciliation and evidence gates in maybeAdvanceAfterNaturalEnd.
            resolveRejectedNaturalEnd(generation, "terminal_binding_evidence")
            maybeAdvanceAfterNaturalEnd(
                state = GeckoMediaBridge.state,
                mediaSession = activeMediaSession,
                trigger = "stop_reconciliation_terminal_binding",
                source = MelneMexCompletionSource.STOP,
                terminalConfirmation = true,
                completedMediaId = generation.mediaId,
                completedGeneration = generation.id,
            )
            return
        }
        val observed = result
        // Writes the observation only if the identity is still the bridge's own. Play intent
        // follows the paused flag; a reported duration of 0 or less keeps the old duration.
        if (!GeckoMediaBridge.updateForIdentity(generation, "STOP_RECONCILIATION_RESULT") { current ->
                current.copy(
                    requestedPlayWhenReady = !observed.paused,
                    durationMs = if (observed.durationMs > 0L) observed.durationMs else current.durationMs,
                    positionMs = observed.positionMs,
                )
            }) {
            if (naturalEnd) {
                closeRejectedNaturalEndAsFailure(
                    identity = generation,
                    reason = "bridge_identity_unavailable",
                    requestId = requestId,
                    origin = origin,
                    episodeTokenHash = episodeTokenHash,
                )
            } else {
                MelneMexPlaybackDiagnostics.record(
                    "STOP_RECONCILIATION_INCONCLUSIVE",
                    "mediaId=${generation.mediaId} generation=${generation.id} reason=bridge_identity_unavailable",
                )
            }
            return
        }
        // Marks that a real position was seen, which feeds the watchdog's hasRecentRealPosition.
        GeckoMediaBridge.markRealPositionObserved(generation)
        MelneMexPlaybackDiagnostics.record(
            "STOP_RECONCILIATION_OBSERVED",
            "mediaId=${generation.mediaId} generation=${generation.id} ended=${observed.ended} paused=${observed.paused} positionMs=${observed.positionMs}",
        )
        // An ended element wins over paused; a playing element is confirmed through the active
        // session when there is one.
        when {
            observed.ended -> {
                if (naturalEnd) {
                    recordStopReconciliationQueueSnapshot(
                        identity = generation,
                        requestId = requestId,
                        origin = origin,
                        episodeTokenHash = episodeTokenHash,
                        reason = "terminal_evidence",
                    )
                    resolveRejectedNaturalEnd(generation, "terminal_evidence")
                }
                maybeAdvanceAfterNaturalEnd(
                    state = GeckoMediaBridge.state,
                    mediaSession = activeMediaSession,
                    trigger = "stop_reconciliation",
                    source = MelneMexCompletionSource.STOP,
                    terminalConfirmation = true,
                    completedMediaId = generation.mediaId,
                    completedGeneration = generation.id,
                )
            }
            observed.paused -> if (GeckoMediaBridge.state.requestedPlayWhenReady) {
                // Paused while play was still requested: not treated as a user pause.
                if (naturalEnd) {
                    closeRejectedNaturalEndAsFailure(
                        identity = generation,
                        reason = "paused_without_pause_intent",
                        requestId = requestId,
                        origin = origin,
                        episodeTokenHash = episodeTokenHash,
                    )
                } else {
                    MelneMexPlaybackDiagnostics.record(
                        "STOP_RECONCILIATION_INCONCLUSIVE",
                        "mediaId=${generation.mediaId} generation=${generation.id} " +
                            "reason=paused_without_pause_intent",
                    )
                }
            } else {
                // Paused without play intent is a real user pause: coordinator, autoplay,
                // continuation, watchdog and wake lock all take the pause.
                if (naturalEnd) {
                    resolveRejectedNaturalEnd(generation, "user_pause_observed")
                }
                playbackCoordinator.onPaused(generation)
                autoPlayState.requestUserPause(generation)
                MelneMexPlaybackContinuation.markPaused(generation.mediaId, generation.id)
                stopCompletionWatchdog("stop_reconciliation_paused")
                MelneMexPlaybackWakeLock.releaseForUserPause()
                MelneMexPlaybackDiagnostics.record(
                    "STOP_RECONCILIATION_PAUSED",
                    "mediaId=${generation.mediaId} generation=${generation.id} intent=pause",
                )
            }
            activeMediaSession != null -> {
                if (naturalEnd) {
                    resolveRejectedNaturalEnd(generation, "playing_observed")
                }
                confirmPlaybackStarted(generation, activeMediaSession!!, "stop_reconciliation")
            }
            else -> {
                // Playing was observed on the element without a MediaSession.
                if (naturalEnd) {
                    resolveRejectedNaturalEnd(generation, "playing_observed")
                }
                // Without a session, only the coordinator and continuation learn of playback;
                // confirmPlaybackStarted needs a session and is skipped.
                playbackCoordinator.onStarted(generation)
                MelneMexPlaybackContinuation.markPlaying(generation.mediaId, generation.id)
                MelneMexPlaybackDiagnostics.record(
                    "STOP_RECONCILIATION_PLAYING",
                    "mediaId=${generation.mediaId} generation=${generation.id} source=element_observation sessionAvailable=false",
                )
            }
        }
    }

    // Stores the request ID reported for the stop reconciliation.
    private fun recordRequestId(holder: Ref.ObjectRef<Long?>, value: Long) {
        holder.element = value
    }

    /**
     * Timeout for a stop reconciliation. Ignored unless it belongs to the latest request. A
     * natural end then closes as failed with reason "deadline"; a plain STOP is recorded as
     * inconclusive.
     */
    private fun reportStopDeadline(
        requestId: Long,
        naturalEnd: Boolean,
        generation: MelneMexPlaybackGeneration,
        requestIdHolder: Ref.ObjectRef<Long?>,
        origin: String,
        episodeTokenHash: String,
    ) {
        if (requestId != stopReconciliationRequestId) return
        if (naturalEnd) {
            closeRejectedNaturalEndAsFailure(
                identity = generation,
                reason = "deadline",
                requestId = requestIdHolder.element?.toString() ?: "unknown",
                origin = origin,
                episodeTokenHash = episodeTokenHash,
            )
        } else {
            MelneMexPlaybackDiagnostics.record(
                "STOP_RECONCILIATION_INCONCLUSIVE",
                "mediaId=${generation.mediaId} generation=${generation.id} reason=deadline",
            )
        }
    }

    /**
     * Records the whole reply next to the expected identity in one line. Missing reply fields are
     * written as "unknown" and the reply's episode token only as a short hash.
     */
    private fun recordStopReconciliationResult(
        requestId: String,
        engineRequestId: Long,
        origin: String,
        expectedIdentity: MelneMexPlaybackGeneration,
        expectedEpisodeTokenHash: String,
        result: MelneMexUiBridge.MediaReconciliation?,
        validation: String,
        reason: String,
    ) {
        val responseEpisodeTokenHash = MelneMexPlaybackDiagnostics.shortDiagnosticHash(result?.episodeToken)
        MelneMexPlaybackDiagnostics.record(
            "STOP_RECONCILIATION_RESULT",
            "requestId=$requestId engineRequestId=$engineRequestId origin=$origin " +
                "expectedMediaId=${expectedIdentity.mediaId} " +
                "observedUrlVideoId=${result?.observedUrlVideoId.orEmpty().ifBlank { "unknown" }} " +
                "observedContentId=${result?.observedContentId.orEmpty().ifBlank { "unknown" }} " +
                "expectedGeneration=${expectedIdentity.id} " +
                "responseGeneration=${result?.responseGeneration ?: "unknown"} " +
                "expectedEpisodeTokenHash=$expectedEpisodeTokenHash " +
                "responseEpisodeTokenHash=$responseEpisodeTokenHash " +
                "documentEpoch=${result?.documentEpoch ?: "unknown"} " +
                "elementId=${result?.elementId ?: "unknown"} " +
                "bindingCycle=${result?.bindingCycle ?: "unknown"} " +
                "loadCycle=${result?.loadCycle ?: "unknown"} " +
                "ended=${result?.ended ?: "unknown"} " +
                "paused=${result?.paused ?: "unknown"} " +
                "positionMs=${result?.positionMs ?: "unknown"} " +
                "durationMs=${result?.durationMs ?: "unknown"} " +
                "responseRequestedMediaId=${result?.requestedMediaId ?: "unknown"} " +
                "validation=$validation reason=$reason",
        )
    }

    /**
     * Records the queue and playback context for a stop reconciliation decision, once per
     * request, generation and reason.
     */
    private fun recordStopReconciliationQueueSnapshot(
        identity: MelneMexPlaybackGeneration,
        requestId: String,
        origin: String,
        episodeTokenHash: String,
        reason: String,
    ) {
        // The destination is the item right after the current index, and only when the queue
        // reports a next item; e.g. index 3 with a next item shows item 4.
        val queueItems = MelneMexPlaybackQueue.getItems()
        val queueIndex = MelneMexPlaybackQueue.index()
        val queueCurrentMediaId = MelneMexPlaybackQueue.current()?.videoId ?: "unknown"
        val playbackContextMediaId = MelneMexPlaybackContext.current?.videoId ?: "unknown"
        val hasNext = MelneMexPlaybackQueue.hasNext()
        val destinationMediaId = if (hasNext) {
            queueItems.getOrNull(queueIndex + 1)?.videoId ?: "unknown"
        } else {
            "unknown"
        }
        // The key joins request id, generation and reason, so repeated replies for one decision
        // write one snapshot.
        MelneMexPlaybackDiagnostics.recordOnce(
            key = "stop-terminal-queue|$requestId|${identity.id}|$reason",
            event = "STOP_RECONCILIATION_QUEUE_SNAPSHOT",
            details = "requestId=$requestId origin=$origin expectedMediaId=${identity.mediaId} " +
                "generation=${identity.id} episodeTokenHash=$episodeTokenHash " +
                "queueCurrentMediaId=$queueCurrentMediaId playbackContextMediaId=$playbackContextMediaId " +
                "queueIndex=$queueIndex hasNext=$hasNext destinationMediaId=$destinationMediaId " +
                "reason=$reason",
        )
    }

    /**
     * Closes a pending natural-end episode and returns true, but only for the identity that is
     * pending. Bumping the request id and clearing the handler silences any reply or timeout still
     * out for it.
     */
    private fun resolveRejectedNaturalEnd(
        identity: MelneMexPlaybackGeneration,
        reason: String,
    ): Boolean {
        if (naturalEndReconciliationPending != identity) return false
        naturalEndReconciliationPending = null
        stopReconciliationRequestId++
        stopReconciliationHandler.removeCallbacksAndMessages(null)
        MelneMexPlaybackDiagnostics.record(
            "STOP_RECONCILIATION_RESOLVED",
            "mediaId=${identity.mediaId} generation=${identity.id} reason=$reason",
        )
        return true
    }

    /**
     * Rejects an identity whose natural-end reconciliation was closed as a failure.
     */
    private fun admitOpenPlaybackIdentity(identity: MelneMexPlaybackGeneration, source: String): Boolean {
        // Open unless this exact identity's natural-end reconciliation was closed as failed.
        if (naturalEndReconciliationFailed != identity) return true
        MelneMexPlaybackDiagnostics.record(
            "PLAYBACK_IDENTITY_ADMISSION_REJECTED",
            "mediaId=${identity.mediaId} generation=${identity.id} reason=natural_end_reconciliation_closed source=$source",
        )
        return false
    }

    /**
     * Closes the pending natural-end episode as a failure after recording a queue snapshot.
     */
    private fun closeRejectedNaturalEndAsFailure(
        identity: MelneMexPlaybackGeneration,
        reason: String,
        requestId: String = "unknown",
        origin: String = "unknown",
        episodeTokenHash: String = "unknown",
    ) {
        // The pending check here means resolveRejectedNaturalEnd below succeeds, so the snapshot
        // is always followed by the close.
        if (naturalEndReconciliationPending != identity) return
        recordStopReconciliationQueueSnapshot(identity, requestId, origin, episodeTokenHash, reason)
        if (resolveRejectedNaturalEnd(identity, reason)) {
            closeNaturalEndAsFailure(identity, reason)
        }
    }

    /**
     * Closes an identity as failed after a natural-end reconciliation. The failure mark and the
     * identity reconciliation bump come first, so the identity is refused and in-flight identity
     * replies are dropped even if the close below finds nothing open. The effects then match
     * finishTerminalPlayback's load-failure branch.
     */
    private fun closeNaturalEndAsFailure(
        generation: MelneMexPlaybackGeneration,
        reason: String,
    ) {
        naturalEndReconciliationFailed = generation
        identityReconciliationRequestId += 1L
        if (identityReconciliationInFlight == generation) {
            identityReconciliationInFlight = null
        }
        stopCompletionWatchdog("stop_reconciliation_$reason")
        val coordinatorClosed = playbackCoordinator.onLoadFailed(generation)
        val continuationClosed = MelneMexPlaybackContinuation.markTerminal(
            mediaId = generation.mediaId,
            generation = generation.id,
        )
        // Neither state machine held an open episode, so the effects are not applied a second
        // time.
        if (!coordinatorClosed && !continuationClosed) {
            MelneMexPlaybackDiagnostics.record(
                "STOP_RECONCILIATION_FAILURE_IGNORED",
                "mediaId=${generation.mediaId} generation=${generation.id} reason=stale_state",
            )
            return
        }
        autoPlayState.cancelForTerminal(generation)
        GeckoMediaBridge.markTerminal(generation)
        MelneMexUiBridge.revokeMediaPlaybackAuthorization(generation)
        MelneMexPlaybackWakeLock.release(
            reason = "stop_reconciliation_$reason",
            mediaId = generation.mediaId,
            generation = generation.id,
        )
        MelneMexPlaybackProgressTracker.onPlaybackStopped("stop_reconciliation_$reason")
        ZunoPresenceManager.playbackStopped()
        MelneMexPlaybackDiagnostics.record(
            "STOP_RECONCILIATION_CLOSED",
            "mediaId=${generation.mediaId} generation=${generation.id} reason=$reason coordinatorClosed=$coordinatorClosed continuationClosed=$continuationClosed",
        )
    }

    /**
     * Starts a new playback request and returns its generation. All per-identity machinery is
     * reset first: pause observation, direct load, transition deadlines, stop reconciliation,
     * natural-end marks, identity reconciliation and the open navigation. Only with a non-blank
     * media id is a new identity begun and wired into the coordinator, bridge, autoplay, recovery
     * budget and watchdog guards.
     */
    private fun beginPlaybackRequest(
        reason: String,
        mediaId: String? = MelneMexPlaybackContext.current?.videoId,
    ): Long {
        invalidatePauseObservation(reason = "new_identity")
        activeDirectLoadOperation = null
        // Bumping invalidates every transition deadline already scheduled, and the handler clear
        // drops them as well.
        transitionGeneration += 1L
        transitionHandler.removeCallbacksAndMessages(null)
        stopReconciliationRequestId += 1L
        stopReconciliationHandler.removeCallbacksAndMessages(null)
        naturalEndReconciliationPending = null
        naturalEndReconciliationFailed = null
        identityReconciliationRequestId += 1L
        identityReconciliationInFlight = null
        // An open navigation is cancelled so its reconcile and fallback load cannot act for the
        // old item.
        if (activeNavigationOperationId != 0L) {
            navigationLoadCoordinator.cancel(activeNavigationOperationId)
            navigationReconcileHandler.removeCallbacksAndMessages(null)
        }
        // A null or blank media id leaves the identity unchanged. For example, with the counter at
        // 7 the call returns 8 and begins nothing.
        val id = if (mediaId == null) "" else mediaId.trim()
        var generation = playbackRequestGeneration.incrementAndGet()
        if (id.isNotEmpty()) {
            val current = playbackGenerations.current()
            if (current != null) {
                MelneMexPlaybackDiagnostics.record(
                    "GENERATION_SUPERSEDED",
                    "mediaId=${current.mediaId} generation=${current.id} activeMediaId=$id activeGeneration=$generation",
                )
            }
            // The coordinator's generation replaces the counter value, so both report the same
            // number.
            generation = playbackGenerations.begin(id).id
            playbackRequestGeneration.set(generation)
            activePlaybackMediaId = id
            coordinatorQueueRevision += 1L
            val playbackContext = MelneMexPlaybackContext.current
            val identity = MelneMexPlaybackGeneration(
                id = generation,
                mediaId = id,
            )
            autoNextGuard.onNewMedia(
                videoId = id,
                generation = generation,
            )
            identityObservationUncertain = null
            identityObservationUncertaintyLogged = null
            // The reconciler and its timers are reset for the new identity.
            playbackRealityReconciler.resetForIdentity(identity)
            playbackRealityCheckHandler.removeCallbacksAndMessages(null)
            // Each generation opens its own page episode, e.g. "native-episode-12".
            MelneMexUiBridge.beginMediaEpisode("native-episode-$generation")
            playbackCoordinator.onLoadRequested(identity, coordinatorQueueRevision)
            GeckoMediaBridge.beginIdentity(
                identity = identity,
                title = playbackContext?.title,
                artist = playbackContext?.artist,
                artwork = null,
            )
            autoPlayState.begin(identity)
            recoveryBudget.resetFor(identity)
            startObservationIdentity = identity
            startObservationTimeouts = 0
            // The active session loses its binding, so its callbacks count as stale until
            // onVideoReady binds it to the new generation.
            activeMediaSession?.let { session ->
                mediaSessionBindings.remove(session)
                MelneMexPlaybackDiagnostics.record(
                    "CALLBACK_BINDING_INVALIDATED",
                    "mediaId=$id generation=$generation session=${System.identityHashCode(session)}",
                )
            }
            MelneMexPlaybackDiagnostics.record(
                "GENERATION_CREATED",
                "mediaId=$id generation=$generation",
            )
            MelneMexPlaybackDiagnostics.record(
                "PLAYBACK_IDENTITY_CHANGED",
                "mediaId=$id generation=$generation activeMediaId=$id activeGeneration=$generation",
            )
        }
        Log.d("MelneMexMedia", "PLAYBACK_REQUEST_STARTED reason=$reason generation=$generation")
        return generation
    }

    /**
     * Any pause observation reply issued before this call is ignored afterwards.
     */
    private fun invalidatePauseObservation(reason: String) {
        pauseObservationRequestId += 1L
        MelneMexPlaybackDiagnostics.record(
            "PAUSE_OBSERVATION_INVALIDATED",
            "requestId=$pauseObservationRequestId reason=$reason",
        )
    }

    internal fun currentBinding(mediaSession: MediaSession): MediaSessionBinding? {
        return mediaSessionBindings[mediaSession]
    }

    /**
     * The binding must name the active generation's media id and its generation; a missing binding
     * or no active generation gives false.
     */
    internal fun isCurrentBinding(mediaSession: MediaSession): Boolean {
        val binding = currentBinding(mediaSession) ?: return false
        val active = playbackGenerations.current() ?: return false
        return binding.mediaId == active.mediaId && binding.generation == active.id
    }

    /**
     * Records a dropped callback, e.g. "STALE_PAUSE_IGNORED", with the session's bound identity
     * and the active one.
     */
    internal fun recordStaleCallback(
        callbackName: String,
        mediaSession: MediaSession,
    ) {
        val binding = mediaSessionBindings[mediaSession]
        val active = playbackGenerations.current()
        MelneMexPlaybackDiagnostics.record(
            "STALE_${callbackName}_IGNORED",
            "mediaId=${binding?.mediaId ?: ""} generation=${binding?.generation ?: 0L} activeMediaId=${active?.mediaId ?: ""} activeGeneration=${active?.id ?: 0L}",
        )
    }

    /**
     * Opens a transition: bumps transitionGeneration, marks the bridge transitioning and schedules
     * a 20 s deadline. Earlier deadlines are not removed here; the bump makes them return at their
     * first check. allowRecovery false marks a direct load that may not reload.
     */
    private fun startTransition(
        direction: String,
        expectedIdentity: MelneMexPlaybackGeneration? = null,
        directLoadOperationId: Long? = null,
        allowRecovery: Boolean = true,
    ) {
        transitionGeneration += 1L
        val generation = transitionGeneration
        // The deadline judges the identity fixed now, or the current one when none was given.
        val identity = expectedIdentity ?: playbackGenerations.current()
        GeckoMediaBridge.update { current ->
            current.copy(
                transitioning = true,
            )
        }
        Log.d("MelneMexMedia", "MEDIA_TRANSITION_STARTED direction=$direction generation=$generation")
        val active = playbackGenerations.current()
        MelneMexPlaybackContinuation.beginTransition(
            mediaId = active?.mediaId,
            generation = active?.id ?: 0L,
        )
        MelneMexPlaybackDiagnostics.record(
            "TRANSITION_BEGIN",
            "direction=$direction mediaId=${active?.mediaId ?: ""} generation=${active?.id ?: 0L}",
        )
        // A pending navigation load only counts when it belongs to the expected identity.
        val operationId = directLoadOperationId ?: navigationLoadCoordinator.status()
            ?.takeIf { operation ->
                identity != null &&
                    operation.mediaId == identity.mediaId && operation.generation == identity.id
            }
            ?.id
            ?: 0L
        // Monotonic deadline that survives wall-clock changes. An elapsedRealtime of 100_000 gives
        // 120_000.
        val deadline = SystemClock.elapsedRealtime() + TRANSITION_TIMEOUT_MS
        MelneMexPlaybackDiagnostics.record(
            "TRANSITION_DEADLINE_SCHEDULED",
            "operationId=$operationId directLoadOperationId=${directLoadOperationId ?: 0L} " +
                "mediaId=${identity?.mediaId ?: ""} generation=${identity?.id ?: 0L} " +
                "transitionGeneration=$generation kind=transition allowRecovery=$allowRecovery " +
                "deadlineMonotonicMs=$deadline delayMs=$TRANSITION_TIMEOUT_MS",
        )
        // Everything the deadline needs is captured now, so later changes are detected by
        // comparison rather than read as new facts.
        transitionHandler.postDelayed(
            {
                onTransitionDeadlineFired(
                    operationId = operationId,
                    directLoadOperationId = directLoadOperationId,
                    generation = identity,
                    scheduledTransitionGeneration = generation,
                    allowRecovery = allowRecovery,
                )
            },
            TRANSITION_TIMEOUT_MS,
        )
    }

/**
 * Decides a transition that is still open after 20 s. Stale transitions, identities or direct
 * loads are ignored. If play is no longer wanted the transition is cancelled as a pause; if
 * playing it is committed. A ready, bound video gets one play reconciliation, then a timeout.
 * Otherwise it gets one recovery reload or, without budget, a terminal close. When the bridge is
 * no longer transitioning, nothing is decided.
 */
internal fun onTransitionDeadlineFired(
    operationId: Long,
    directLoadOperationId: Long?,
    generation: MelneMexPlaybackGeneration?,
    scheduledTransitionGeneration: Long,
    allowRecovery: Boolean
) {
    MelneMexPlaybackDiagnostics.record(
        "TRANSITION_DEADLINE_FIRED",
        "operationId=$operationId directLoadOperationId=${directLoadOperationId ?: 0L} " +
            "mediaId=${generation?.mediaId.orEmpty()} generation=${generation?.id ?: 0L} " +
            "transitionGeneration=$scheduledTransitionGeneration kind=transition allowRecovery=$allowRecovery"
    )
    // A newer transition started since scheduling, so this deadline belongs to a finished one.
    if (scheduledTransitionGeneration != transitionGeneration) {
        Log.d(
            "MelneMexMedia",
            "MEDIA_TRANSITION_TIMEOUT_IGNORED generation=$scheduledTransitionGeneration"
        )
        return
    }

    val current = playbackGenerations.current()
    // A null generation means no identity was known when scheduled, so only the later checks
    // apply.
    if (generation != null && current != generation) {
        MelneMexPlaybackDiagnostics.record(
            "DIRECT_LOAD_TIMEOUT_IGNORED",
            "operationId=${directLoadOperationId ?: 0L} reason=STALE_IDENTITY " +
                "mediaId=${generation.mediaId} generation=${generation.id}"
        )
        return
    }
    if (directLoadOperationId != null && activeDirectLoadOperation?.id != directLoadOperationId) {
        MelneMexPlaybackDiagnostics.record(
            "DIRECT_LOAD_TIMEOUT_IGNORED",
            "operationId=$directLoadOperationId reason=STALE_OPERATION"
        )
        return
    }

    val state = GeckoMediaBridge.state
    if (state.transitioning) {
        // Play intent is off: the user paused during the load, so the transition closes as paused
        // and the direct load is dropped.
        if (!state.requestedPlayWhenReady) {
            GeckoMediaBridge.update { it.copy(transitioning = false) }
            MelneMexPlaybackContinuation.markPaused(current?.mediaId, current?.id ?: 0L)
            activeDirectLoadOperation = null
            MelneMexPlaybackDiagnostics.record(
                "DIRECT_LOAD_CANCELLED",
                "operationId=${directLoadOperationId ?: 0L} reason=user_pause " +
                    "mediaId=${current?.mediaId.orEmpty()} generation=${current?.id ?: 0L}"
            )
            return
        }

        // Playback is already running, so the transition is simply committed late.
        if (state.playing) {
            GeckoMediaBridge.update { it.copy(transitioning = false) }
            val positioned = playbackGenerations.current()
            MelneMexPlaybackContinuation.markPlaying(positioned?.mediaId, positioned?.id ?: 0L)
            MelneMexPlaybackDiagnostics.record(
                "TRANSITION_TIMEOUT_WHILE_PLAYING",
                "mediaId=${positioned?.mediaId.orEmpty()} generation=${positioned?.id ?: 0L}"
            )
            MelneMexPlaybackDiagnostics.record(
                "TRANSITION_COMMITTED",
                "mediaId=${positioned?.mediaId.orEmpty()} generation=${positioned?.id ?: 0L} " +
                    "source=timeout_reconcile"
            )
            return
        }

        val deadlinePlayback = playbackGenerations.current()
        val session = MelneMexPlaybackContext.current
        val liveSession = activeMediaSession
        // The active session only counts when its binding names the current generation.
        val sessionExists = liveSession?.let { isCurrentBinding(it) } == true
        if (state.videoReady && sessionExists) {
            val readyGeneration = deadlinePlayback?.let {
                MelneMexPlaybackGeneration(it.id, it.mediaId)
            }
            if (readyGeneration != null && state.requestedPlayWhenReady) {
                // The pending autoplay is retried first; the policy below decides whether one
                // extra reconcile is allowed.
                requestPendingAutoPlay(liveSession!!)
                val action = MelneMexTransitionTimeoutPolicy.action(
                    requestedPlayWhenReady = state.requestedPlayWhenReady,
                    videoReady = state.videoReady,
                    currentBinding = sessionExists,
                    reconciliationUsed = startObservationIdentity != readyGeneration ||
                        startObservationTimeouts >= 1
                )
                if (action == MelneMexTransitionTimeoutAction.RECONCILE_ONCE) {
                    if (autoPlayState.requestReconciliation(readyGeneration)) {
                        // An active session is played directly; otherwise the page is asked for an
                        // authorized start, which may report that it could not be sent.
                        val requestedByBrowser = if (liveSession.isActive) {
                            liveSession.play()
                            true
                        } else {
                            MelneMexUiBridge.requestAuthorizedPlaybackStart(readyGeneration)
                        }
                        if (!requestedByBrowser) {
                            MelneMexPlaybackDiagnostics.record(
                                "PLAY_RECONCILIATION_UNAVAILABLE",
                                "mediaId=${readyGeneration.mediaId} " +
                                    "generation=${readyGeneration.id} " +
                                    "sessionActive=${liveSession.isActive} " +
                                    "portConnected=${MelneMexUiBridge.isConnected}"
                            )
                        }
                        MelneMexPlaybackDiagnostics.record(
                            "PLAY_RECONCILIATION_REQUESTED",
                            "mediaId=${readyGeneration.mediaId} " +
                                "generation=${readyGeneration.id} " +
                                "attempt=1 " +
                                "mechanism=${if (liveSession.isActive) "media_session" else "authorized_dom"}"
                        )
                    }
                    // Counts the single timeout, so the next deadline for this identity no longer
                    // chooses RECONCILE_ONCE.
                    startObservationTimeouts = 1
                    GeckoMediaBridge.update { it.copy(transitioning = false) }
                    MelneMexPlaybackContinuation.markLoading(readyGeneration.mediaId, readyGeneration.id)
                    MelneMexPlaybackDiagnostics.record(
                        "TRANSITION_TIMEOUT_RECONCILE_PLAY",
                        "mediaId=${readyGeneration.mediaId} generation=${readyGeneration.id} " +
                            "attempt=1 deadlineReset=false observationWindow=closed"
                    )
                    MelneMexPlaybackDiagnostics.record(
                        "PLAYBACK_START_OBSERVATION_OPEN",
                        "mediaId=${readyGeneration.mediaId} " +
                            "generation=${readyGeneration.id} " +
                            "evidence=onPlay_or_advancing_position"
                    )
                    val navigationStatus = navigationLoadCoordinator.status()
                        ?.takeIf {
                            it.mediaId == readyGeneration.mediaId &&
                                it.generation == readyGeneration.id
                        }
                    val navigationOperationId = navigationStatus?.id
                    // The 1.5 s play-confirmation deadline needs a direct load or a navigation of
                    // this identity to tie its checks to; without either, none is scheduled.
                    if (directLoadOperationId != null || navigationOperationId != null) {
                        schedulePlaybackStartReconciliationDeadline(
                            identity = readyGeneration,
                            directLoadOperationId = directLoadOperationId,
                            navigationOperationId = navigationOperationId
                        )
                    }
                    return
                }
            }

            // Reached when the policy did not choose RECONCILE_ONCE or play was not requested; the
            // transition ends here in every case.
            GeckoMediaBridge.update { it.copy(transitioning = false) }
            if (!state.requestedPlayWhenReady) {
                MelneMexPlaybackContinuation.markPaused(readyGeneration?.mediaId, readyGeneration?.id ?: 0L)
                MelneMexPlaybackDiagnostics.record(
                    "TRANSITION_CANCELLED",
                    "mediaId=${readyGeneration?.mediaId.orEmpty()} " +
                        "generation=${readyGeneration?.id ?: 0L} reason=user_pause"
                )
                return
            }

            // A direct load has no recovery, so a ready video that never played ends the load as
            // failed.
            if (!allowRecovery && generation != null) {
                activeDirectLoadOperation = null
                finishTerminalPlayback("direct_load_play_timeout", generation)
                MelneMexPlaybackDiagnostics.record(
                    "DIRECT_LOAD_TIMEOUT",
                    "operationId=${directLoadOperationId ?: 0L} mediaId=${generation.mediaId} " +
                        "generation=${generation.id} videoReady=true bindingCurrent=true"
                )
                return
            }
            if (generation != null) {
                finishTerminalPlayback("playback_start_timeout", generation)
                MelneMexPlaybackDiagnostics.record(
                    "PLAYBACK_START_TIMEOUT",
                    "mediaId=${generation.mediaId} generation=${generation.id} " +
                        "reason=play_not_confirmed terminal=true"
                )
                return
            }
            // No identity was captured, so only the continuation and the diagnostics learn of the
            // timeout.
            MelneMexPlaybackContinuation.markTerminal(readyGeneration?.mediaId, readyGeneration?.id ?: 0L)
            MelneMexPlaybackDiagnostics.record(
                "PLAYBACK_START_TIMEOUT",
                "mediaId=${readyGeneration?.mediaId.orEmpty()} generation=${readyGeneration?.id ?: 0L} " +
                    "reason=play_not_confirmed"
            )
            return
        }

        // Recovery needs the identity, a playback context to reload its URL, recovery allowed, and
        // budget left; tryConsume spends the budget only when the earlier conditions hold.
        if (deadlinePlayback != null && session != null && allowRecovery &&
            recoveryBudget.tryConsume(
                MelneMexPlaybackGeneration(deadlinePlayback.id, deadlinePlayback.mediaId)
            )
        ) {
            MelneMexPlaybackDiagnostics.record(
                "CALLBACK_REBIND_REQUESTED",
                "mediaId=${deadlinePlayback.mediaId} generation=${deadlinePlayback.id} " +
                    "reason=transition_timeout"
            )
            // This bump and the one inside startTransition both make older deadlines stale; the
            // recovery transition gets its own 20 s deadline.
            transitionGeneration += 1L
            startTransition("RECOVERY")
            // Reset so a later fast navigation for this generation is not refused as a duplicate.
            lastLoadRequestGeneration = 0
            autoPlayState.preserveForReload(
                MelneMexPlaybackGeneration(deadlinePlayback.id, deadlinePlayback.mediaId)
            )
            // Reloads without registering a new request, so the generation stays and loadVideo
            // only checks that it still matches.
            loadVideo(
                uri = session.videoUrl,
                registerPlaybackRequest = false,
                expectedGeneration = deadlinePlayback.id,
                loadOrigin = "RECOVERY"
            )
            // Written when the reload is issued; playback itself is not yet confirmed.
            MelneMexPlaybackDiagnostics.record(
                "CALLBACK_REBIND_SUCCESS",
                "mediaId=${deadlinePlayback.mediaId} generation=${deadlinePlayback.id} " +
                    "reason=bounded_retry"
            )
            return
        }
        if (!allowRecovery && generation != null) {
            activeDirectLoadOperation = null
            finishTerminalPlayback("direct_load_timeout", generation)
            MelneMexPlaybackDiagnostics.record(
                "DIRECT_LOAD_TIMEOUT",
                "operationId=${directLoadOperationId ?: 0L} mediaId=${generation.mediaId} " +
                    "generation=${generation.id} videoReady=${state.videoReady} bindingCurrent=$sessionExists"
            )
            return
        }
        // Falls back to the current generation when none was captured; with neither, the
        // transition flag is cleared and the continuation closed without an identity.
        val timeoutIdentity = generation ?: playbackGenerations.current()?.let {
            MelneMexPlaybackGeneration(it.id, it.mediaId)
        }
        if (timeoutIdentity != null) {
            activeDirectLoadOperation = null
            finishTerminalPlayback("transition_timeout", timeoutIdentity)
        } else {
            GeckoMediaBridge.update { it.copy(transitioning = false) }
            MelneMexPlaybackContinuation.markTerminal(null, 0L)
        }
        MelneMexPlaybackDiagnostics.record(
            "TERMINAL_STOP_CONFIRMED",
            "reason=transition_timeout activeMediaId=${timeoutIdentity?.mediaId.orEmpty()} " +
                "activeGeneration=${timeoutIdentity?.id ?: 0L}"
        )

        Log.w("MelneMexMedia", "MEDIA_TRANSITION_TIMEOUT generation=$scheduledTransitionGeneration")
    }
}

/**
 * Closes the open transition after a confirmed start. The transitionGeneration bump makes its
 * pending deadlines stand down. Without an open transition it does nothing.
 */
private fun completeTransition() {
    // Read before the update below, so the playing check uses the state from the moment the
    // transition ended.
    val current = GeckoMediaBridge.state
    if (!current.transitioning) return

    transitionGeneration += 1
    GeckoMediaBridge.update {
        it.copy(transitioning = false)
    }
    Log.d("MelneMexMedia", "MEDIA_TRANSITION_COMPLETED")
    val activeIdentity = playbackGenerations.current()
    // Clears the direct load only if it belongs to the active identity.
    if (activeDirectLoadOperation?.identity == activeIdentity) {
        activeDirectLoadOperation = null
    }

    if (current.playing) {
        MelneMexPlaybackContinuation.markPlaying(activeIdentity?.mediaId, activeIdentity?.id ?: 0L)
    }
    MelneMexPlaybackDiagnostics.record(
        "TRANSITION_COMMITTED",
        "mediaId=${activeIdentity?.mediaId.orEmpty()} " +
            "generation=${activeIdentity?.id ?: 0L}"
    )
}

    /**
     * Returns the single runtime, creating it on first use with the application context and
     * starting installation of the two built-in extensions. The progress tracker is initialized on
     * every call, including reuse.
     */
    fun getRuntime(context: Context): GeckoRuntime {
        MelneMexPlaybackProgressTracker.initialize(context)
        runtime?.let {
            Log.d("MelneMexStartup", "RUNTIME_REUSED")
            return it
        }

        val runtimeStart = SystemClock.elapsedRealtime()
        Log.d("MelneMexStartup", "RUNTIME_CREATE_START")
        val newRuntime = GeckoRuntime.create(context.applicationContext)
        Log.d(
            "MelneMexStartup",
            "RUNTIME_CREATE_MS value=${SystemClock.elapsedRealtime() - runtimeStart}"
        )
        // Stored before the installs start, so later calls reuse it even while the extensions are
        // still installing.
        runtime = newRuntime

        val extensionsStart = SystemClock.elapsedRealtime()
        // Mutable boolean holders are needed because the install callbacks all write to the same
        // flags.
        val extensionsReportedReady = Ref.BooleanRef()
        val uiIntegrationReady = Ref.BooleanRef()
        val contentFilterReady = Ref.BooleanRef()
        // The two installs complete independently and in either order. A failed install is only
        // logged, so the ready time is then never logged. The ui-integration callback registers the
        // bridge's message delegate, so the extension's port can connect.
        newRuntime.webExtensionController
            .ensureBuiltIn(
                "resource://android/assets/adblock/",
                "contentfilter@melnemex.local"
            )
            .accept({ extension ->
                onAdblockExtensionInstalled(contentFilterReady, extensionsStart, extensionsReportedReady, uiIntegrationReady, extension)
            }, { onAdblockExtensionError(it) })

        // Both installs run on their own GeckoResult; the callbacks share the three flag holders.
        newRuntime.webExtensionController
            .ensureBuiltIn(
                "resource://android/assets/uiintegration/",
                "uiintegration@melnemex.local"
            )
            .accept({ extension ->
                onUiIntegrationExtensionInstalled(uiIntegrationReady, extensionsStart, extensionsReportedReady, contentFilterReady, extension)
            }, { onUiIntegrationExtensionError(it) })

        // Returns at once; the extensions may still be installing at this point.
        return newRuntime
    }

    /**
     * Logs the startup time once, after both built-in extensions have been installed.
     */
    private fun getRuntimeCheckExtensionsReady(
        runtimeReady: Ref.BooleanRef,
        adblockReady: Ref.BooleanRef,
        uiIntegrationReady: Ref.BooleanRef,
        startedAt: Long,
    ) {
        // The first callback that finds both flags set logs the time and sets runtimeReady, so the
        // second never logs twice. For example, content filter at 120 ms and ui integration at 300
        // ms log EXTENSIONS_READY_MS value=300.
        if (!runtimeReady.element && uiIntegrationReady.element && adblockReady.element) {
            runtimeReady.element = true
            Log.d(
                "MelneMexStartup",
                "EXTENSIONS_READY_MS value=${SystemClock.elapsedRealtime() - startedAt}"
            )
        }
    }

    /**
     * Completion of the content filter install: sets its flag, logs its own time and checks
     * whether both are ready.
     */
    internal fun onAdblockExtensionInstalled(adblockReady: Ref.BooleanRef, startedAt: Long, runtimeReady: Ref.BooleanRef, uiIntegrationReady: Ref.BooleanRef, extension: WebExtension?) {
        adblockReady.element = true
        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
        Log.d("MelneMexMedia", "ADBLOCK_EXTENSION_INSTALLED")
        Log.d("MelneMexStartup", "ADBLOCK_READY_MS value=$elapsedMs")
        getRuntimeCheckExtensionsReady(runtimeReady, adblockReady, uiIntegrationReady, startedAt)
    }

    internal fun onAdblockExtensionError(throwable: Throwable) {
        Log.e("MelneMexMedia", "ADBLOCK_EXTENSION_ERROR", throwable)
        Log.e("MelneMexStartup", "ADBLOCK_READY_ERROR", throwable)
    }

    /**
     * Completion of the ui-integration install. A non-null extension gets the bridge's message
     * delegate; the ready flag is set even when it is null, so startup timing is still logged.
     */
    internal fun onUiIntegrationExtensionInstalled(uiIntegrationReady: Ref.BooleanRef, startedAt: Long, runtimeReady: Ref.BooleanRef, adblockReady: Ref.BooleanRef, extension: WebExtension?) {
        if (extension != null) {
            extension.setMessageDelegate(MelneMexUiBridge.messageDelegate, MelneMexUiBridge.nativeApp())
            Log.d("MelneMexMedia", "UI_INTEGRATION_MESSAGE_DELEGATE_REGISTERED")
        } else {
            Log.w("MelneMexMedia", "UI_INTEGRATION_MESSAGE_DELEGATE_SKIPPED reason=NULL_EXTENSION")
        }
        uiIntegrationReady.element = true
        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
        Log.d("MelneMexMedia", "UI_INTEGRATION_EXTENSION_INSTALLED")
        Log.d("MelneMexStartup", "UI_INTEGRATION_READY_MS value=$elapsedMs")
        getRuntimeCheckExtensionsReady(runtimeReady, adblockReady, uiIntegrationReady, startedAt)
    }

    internal fun onUiIntegrationExtensionError(throwable: Throwable) {
        Log.e("MelneMexMedia", "UI_INTEGRATION_EXTENSION_ERROR", throwable)
        Log.e("MelneMexStartup", "UI_INTEGRATION_READY_ERROR", throwable)
    }

    /**
     * Handles a video-ready report. The report is classified against the active generation and
     * bridge state. A stale report, or one arriving after a terminal close, is ignored; an
     * external one is returned unchanged. A current report marks the bridge ready, binds the
     * active MediaSession to this generation and may send the pending autoplay.
     */
    internal fun onVideoReady(videoId: String): VideoReadyDisposition {
        val expectedGeneration = playbackGenerations.current()
        if (expectedGeneration == null) return VideoReadyDisposition.EXTERNAL
        val expectedMediaState = GeckoMediaBridge.state
        // Classification needs the active media id, the bridge's media id, the transition flag and
        // the reported id.
        val disposition = MelneMexVideoReadyPolicy.classify(expectedGeneration.mediaId, expectedMediaState.mediaId, expectedMediaState.transitioning, videoId)
        if (disposition == VideoReadyDisposition.STALE) {
            MelneMexPlaybackDiagnostics.record("STALE_VIDEO_READY_IGNORED", "mediaId=${videoId.trim()} activeMediaId=${expectedGeneration.mediaId} activeGeneration=${expectedGeneration.id}")
            return disposition
        }
        if (disposition == VideoReadyDisposition.EXTERNAL) return disposition
        // An ended state means this identity was already closed, so a late ready must not revive
        // it.
        if (expectedMediaState.ended) {
            MelneMexPlaybackDiagnostics.record("STALE_VIDEO_READY_IGNORED", "mediaId=${videoId.trim()} activeMediaId=${expectedGeneration.mediaId} activeGeneration=${expectedGeneration.id} reason=TERMINAL_LOAD_FAILURE")
            return VideoReadyDisposition.STALE
        }

        // Returns whether the bridge accepted the ready for this generation; CURRENT is returned
        // even when it did not.
        val isCurrent = GeckoMediaBridge.markVideoReady(expectedGeneration)
        if (isCurrent) {
            val currentMediaState = GeckoMediaBridge.state
            val mediaSession = activeMediaSession
            val shouldBindMediaSession = MelneMexMediaSessionBindingPolicy.shouldBindOnVideoReady(expectedGeneration.mediaId, expectedGeneration.id, videoId, currentMediaState.transitioning, mediaSession != null)
            if (shouldBindMediaSession && mediaSession != null) {
                val currentBinding = mediaSessionBindings[mediaSession]
                if ((currentBinding?.mediaId == expectedGeneration.mediaId) && (currentBinding.generation == expectedGeneration.id)) {
                    // The session is already bound to this generation.
                } else {
                    // A binding for another media or generation is overwritten, and from then on
                    // isCurrentBinding holds for this session.
                    mediaSessionBindings[mediaSession] = MediaSessionBinding(expectedGeneration.mediaId, expectedGeneration.id)
                    MelneMexPlaybackDiagnostics.record("CALLBACK_BOUND", "mediaId=${expectedGeneration.mediaId} generation=${expectedGeneration.id} session=${System.identityHashCode(mediaSession)} source=video_ready")
                }
                val shouldRequestPendingPlayback = MelneMexMediaSessionBindingPolicy.shouldRequestPendingAutoPlay(activeMediaId = expectedGeneration.mediaId, activeGeneration = expectedGeneration.id, videoId = videoId, transitioning = currentMediaState.transitioning, sessionAvailable = true)
                // The pending autoplay is only sent through a session whose binding is current.
                if (shouldRequestPendingPlayback && isCurrentBinding(mediaSession)) {
                    requestPendingAutoPlay(mediaSession)
                }
            }
            MelneMexPlaybackDiagnostics.record("VIDEO_READY", "mediaId=${expectedGeneration.mediaId} generation=${expectedGeneration.id}")
        }
        return VideoReadyDisposition.CURRENT
    }

    /**
     * Closes the current item when the provider says its content cannot be played. Returns true
     * only when something was closed; another media id or an ended state returns false. Unlike
     * finishTerminalPlayback, authorization is switched off through
     * setMediaPlaybackAuthorized(false).
     */
    internal fun onProviderContentUnavailable(videoId: String, reason: String, source: String): Boolean {
        val expected = playbackGenerations.current()
            ?.let { MelneMexPlaybackGeneration(it.id, it.mediaId) } ?: return false
        if (expected.mediaId != videoId || GeckoMediaBridge.state.ended) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_CONTENT_UNAVAILABLE_IGNORED",
                "mediaId=$videoId generation=${expected.id} activeMediaId=${expected.mediaId}",
            )
            return false
        }
        stopCompletionWatchdog("content_unavailable")
        val coordinatorStaged = playbackCoordinator.onLoadFailed(expected)
        val continuationStaged = MelneMexPlaybackContinuation.markTerminal(expected.mediaId, expected.id)
        // Neither the coordinator nor the continuation had an open episode, so no effects run.
        if (!coordinatorStaged && !continuationStaged) return false
        autoPlayState.cancelForTerminal(expected)
        MelneMexUiBridge.setMediaPlaybackAuthorized(false)
        MelneMexPlaybackProgressTracker.onPlaybackStopped("content_unavailable")
        MelneMexPlaybackWakeLock.release("content_unavailable", expected.mediaId, expected.id)
        GeckoMediaBridge.markContentUnavailable(expected, reason)
        ZunoPresenceManager.playbackStopped()
        MelneMexPlaybackDiagnostics.record("CONTENT_UNAVAILABLE_CONFIRMED", "mediaId=${expected.mediaId} generation=${expected.id} reason=$reason source=$source coordinatorClosed=$coordinatorStaged continuationClosed=$continuationStaged autoNext=false")
        return true
    }

    /**
     * Classifies a ready that was rejected. When it names external media, the identity is marked
     * uncertain and the page is asked which media it really shows.
     */
    internal fun onRejectedVideoReady(videoId: String): VideoReadyDisposition {
        val expectedGeneration = playbackGenerations.current() ?: return VideoReadyDisposition.EXTERNAL
        val expectedMediaState = GeckoMediaBridge.state
        val disposition = MelneMexVideoReadyPolicy.classify(
            activeMediaId = expectedGeneration.mediaId,
            engineMediaId = expectedMediaState.mediaId,
            transitioning = expectedMediaState.transitioning,
            videoId = videoId,
        )
        if (disposition == VideoReadyDisposition.EXTERNAL) {
            identityObservationUncertain = MelneMexPlaybackGeneration(
                expectedGeneration.id,
                expectedGeneration.mediaId,
            )
            identityObservationUncertaintyLogged = null
            reconcileObservedIdentity(
                MelneMexPlaybackGeneration(expectedGeneration.id, expectedGeneration.mediaId),
                "VIDEO_READY_DISCREPANCY",
            )
        }
        return disposition
    }

    /**
     * Asks the page which media is really loaded for this identity. One request per identity is in
     * flight at a time, and a failed natural-end identity is never queried. A match updates the
     * bridge from the element; a mismatch triggers one authorized reload; anything else is
     * recorded as inconclusive. Each outcome clears the uncertainty mark for this identity.
     */
    private fun reconcileObservedIdentity(identity: MelneMexPlaybackGeneration, source: String) {
        if (naturalEndReconciliationFailed == identity) {
            MelneMexPlaybackDiagnostics.record(
                "MEDIA_IDENTITY_RECONCILIATION_IGNORED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=natural_end_reconciliation_closed",
            )
            return
        }
        if (identityReconciliationInFlight == identity) return
        val current = playbackGenerations.current()
        if (current == null || current.id != identity.id || current.mediaId != identity.mediaId) return

        identityReconciliationInFlight = identity
        // Later requests, a new playback and a natural-end failure bump this counter, which
        // silences this reply.
        val requestId = ++identityReconciliationRequestId
        MelneMexPlaybackDiagnostics.record(
            "MEDIA_IDENTITY_RECONCILIATION_REQUESTED",
            "mediaId=${identity.mediaId} generation=${identity.id} source=$source",
        )
        val requested = MelneMexUiBridge.requestMediaReconciliation(identity, { result ->
            // A newer request supersedes this response.
            if (requestId != identityReconciliationRequestId) return@requestMediaReconciliation
            identityReconciliationInFlight = null
            // The identity may have changed while the page answered; the reply is then ignored.
            val currentAfterResponse = playbackGenerations.current()
            if (currentAfterResponse == null || currentAfterResponse.id != identity.id || currentAfterResponse.mediaId != identity.mediaId) {
                MelneMexPlaybackDiagnostics.record(
                    "MEDIA_IDENTITY_RECONCILIATION_IGNORED",
                    "mediaId=${identity.mediaId} generation=${identity.id} reason=stale_operation",
                )
                return@requestMediaReconciliation
            }
            if (naturalEndReconciliationFailed == identity) {
                MelneMexPlaybackDiagnostics.record(
                    "MEDIA_IDENTITY_RECONCILIATION_IGNORED",
                    "mediaId=${identity.mediaId} generation=${identity.id} reason=natural_end_reconciliation_closed",
                )
                return@requestMediaReconciliation
            }
            if (result == null) {
                if (identityObservationUncertain == identity) {
                    identityObservationUncertain = null
                    identityObservationUncertaintyLogged = null
                }
                MelneMexPlaybackDiagnostics.record(
                    "MEDIA_IDENTITY_RECONCILIATION_INCONCLUSIVE",
                    "mediaId=${identity.mediaId} generation=${identity.id} reason=no_result",
                )
                return@requestMediaReconciliation
            }
            val observedVideoId = result.observedUrlVideoId
            when {
                observedVideoId == identity.mediaId -> {
                    if (identityObservationUncertain == identity) {
                        identityObservationUncertain = null
                        identityObservationUncertaintyLogged = null
                    }
                    // Copies the element's pause state, position and any positive duration into
                    // the bridge, but only if the bridge still holds this identity.
                    GeckoMediaBridge.updateForIdentity(
                        identity = identity,
                        staleEvent = "MEDIA_IDENTITY_RECONCILIATION_MATCH",
                    ) { state ->
                        state.copy(
                            playing = !result.paused,
                            positionMs = result.positionMs,
                            durationMs = result.durationMs.takeIf { it > 0L } ?: state.durationMs,
                        )
                    }
                    MelneMexPlaybackDiagnostics.record(
                        "MEDIA_IDENTITY_RECONCILIATION_MATCH",
                        "mediaId=${identity.mediaId} generation=${identity.id} source=${result.observationSource}",
                    )
                }
                !observedVideoId.isNullOrBlank() -> {
                    if (identityObservationUncertain == identity) {
                        identityObservationUncertain = null
                        identityObservationUncertaintyLogged = null
                    }
                    MelneMexPlaybackDiagnostics.record(
                        "MEDIA_IDENTITY_MISMATCH_CONFIRMED",
                        "expectedMediaId=${identity.mediaId} observedUrlVideoId=$observedVideoId generation=${identity.id} source=${result.observationSource}",
                    )
                    // While a natural-end reconciliation is open or failed, a reload would reopen
                    // a closed episode, so recovery is skipped.
                    if (
                        naturalEndReconciliationPending == identity ||
                        naturalEndReconciliationFailed == identity
                    ) {
                        MelneMexPlaybackDiagnostics.record(
                            "MEDIA_IDENTITY_RECOVERY_SKIPPED",
                            "mediaId=${identity.mediaId} generation=${identity.id} reason=natural_end_reconciliation_closed",
                        )
                    } else {
                        recoverAuthorizedIdentityOnce(identity)
                    }
                }
                else -> {
                    if (identityObservationUncertain == identity) {
                        identityObservationUncertain = null
                        identityObservationUncertaintyLogged = null
                    }
                    MelneMexPlaybackDiagnostics.record(
                        "MEDIA_IDENTITY_RECONCILIATION_INCONCLUSIVE",
                        "mediaId=${identity.mediaId} generation=${identity.id} reason=unknown_observed_identity",
                    )
                }
            }
        })
        // The request was not sent. The uncertainty mark is kept while the guard has a pending
        // seek for this identity.
        if (!requested) {
            identityReconciliationInFlight = null
            if (
                identityObservationUncertain == identity &&
                !autoNextGuard.hasPendingSeek(identity)
            ) {
                identityObservationUncertain = null
                identityObservationUncertaintyLogged = null
            }
            MelneMexPlaybackDiagnostics.record(
                "MEDIA_IDENTITY_RECONCILIATION_INCONCLUSIVE",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=unavailable",
            )
        }
    }

    /**
     * Reloads the authorized URL of the current item at most once per identity. It is skipped for
     * a failed natural-end identity, a stale identity, a missing context URL, an open full-load
     * navigation, or a spent recovery budget.
     */
    private fun recoverAuthorizedIdentityOnce(identity: MelneMexPlaybackGeneration) {
        if (naturalEndReconciliationFailed == identity) {
            MelneMexPlaybackDiagnostics.record(
                "MEDIA_IDENTITY_RECOVERY_SKIPPED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=terminal_episode",
            )
            return
        }
        val current = playbackGenerations.current()
        val contextVideoUrl = MelneMexPlaybackContext.current?.videoUrl?.trim().orEmpty()
        if (
            current == null ||
            current.id != identity.id ||
            current.mediaId != identity.mediaId ||
            contextVideoUrl.isBlank()
        ) {
            MelneMexPlaybackDiagnostics.record(
                "MEDIA_IDENTITY_RECOVERY_SKIPPED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=authorized_uri_unavailable",
            )
            return
        }
        // A full load already started for this identity will replace the page; a second reload is
        // not sent.
        val navigationStatus = navigationLoadCoordinator.status()
        if (
            navigationStatus?.mediaId == identity.mediaId &&
            navigationStatus.generation == identity.id &&
            navigationStatus.status == MelneMexNavigationLoadCoordinator.Status.FULL_LOAD_STARTED
        ) {
            MelneMexPlaybackDiagnostics.record(
                "MEDIA_IDENTITY_RECOVERY_SKIPPED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=navigation_full_load_in_progress",
            )
            return
        }
        if (!recoveryBudget.tryConsume(identity)) {
            MelneMexPlaybackDiagnostics.record(
                "MEDIA_IDENTITY_RECOVERY_SKIPPED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=budget_exhausted",
            )
            return
        }
        MelneMexPlaybackDiagnostics.record(
            "MEDIA_IDENTITY_RECOVERY",
            "mediaId=${identity.mediaId} generation=${identity.id} action=authorized_reload",
        )
        // Reuse the id of the navigation or direct load operation that belongs to this identity.
        val operationId = navigationLoadCoordinator.status()?.takeIf {
            it.mediaId == identity.mediaId && it.generation == identity.id
        }?.id ?: activeDirectLoadOperation?.takeIf { it.identity == identity }?.id ?: 0L
        // A separate episode token, e.g. "native-episode-12-identity-recovery", so replies to the
        // old episode cannot be mistaken for this reload.
        val episodeId = "native-episode-${identity.id}-identity-recovery"
        MelneMexUiBridge.setDiagnosticPlaybackContext(
            operationId = operationId,
            identity = identity,
            episodeToken = episodeId,
        )
        MelneMexUiBridge.beginMediaEpisode(episodeId)
        // Not registered as a new request, so the generation stays and loadVideo checks that it
        // still matches.
        loadVideo(
            uri = contextVideoUrl,
            registerPlaybackRequest = false,
            expectedGeneration = identity.id,
            diagnosticOperationId = operationId,
            loadOrigin = "RECOVERY",
        )
    }

    /**
     * True only when the same classification as onVideoReady would call the report CURRENT; false
     * without an active generation.
     */
    internal fun canAcceptVideoReady(videoId: String): Boolean {
        val generation = playbackGenerations.current() ?: return false
        val mediaState = GeckoMediaBridge.state
        return MelneMexVideoReadyPolicy.classify(
            activeMediaId = generation.mediaId,
            engineMediaId = mediaState.mediaId,
            transitioning = mediaState.transitioning,
            videoId = videoId
        ) == VideoReadyDisposition.CURRENT
    }

    fun onPlayerSurfaceBound() {
        // Only the current generation can be bound; the record is written when the bridge accepts
        // the binding.
        val generation = playbackGenerations.current() ?: return
        if (GeckoMediaBridge.markSurfaceBound(generation)) {
            MelneMexPlaybackDiagnostics.record(
                event = "SURFACE_BOUND_TO_IDENTITY",
                detail = "mediaId=${generation.mediaId} generation=${generation.id}"
            )
        }
    }

    internal fun currentPlaybackIdentity(): MelneMexPlaybackGeneration? = playbackGenerations.current()

    /**
     * Records a MediaSession deactivation once per session and generation; an unknown identity
     * uses 0 in the key and "unknown" in the details.
     */
    internal fun recordAcceptedMediaSessionDeactivationDiagnostic(
        sessionId: Int,
        identity: MelneMexPlaybackGeneration?,
        operationId: Long?,
        episodeTokenHash: String
    ) {
        val details = buildString {
            append("session=$sessionId ")
            append("mediaId=${identity?.mediaId ?: "unknown"} ")
            append("generation=${identity?.id ?: "unknown"} ")
            operationId?.let { append("operationId=$it ") }
            append("episodeTokenHash=$episodeTokenHash")
        }
        val key = "media-session-deactivation-accepted|" +
            "$sessionId|${identity?.id ?: 0L}"
        MelneMexPlaybackDiagnostics.recordOnce(
            key = key,
            event = "MEDIA_SESSION_DEACTIVATION_ACCEPTED",
            details = details
        )
    }

    /**
     * The captured defaults are evaluated when the call is made. Passing older captures lets the
     * policy compare the state at capture time with the state now.
     */
    internal fun isVideoReadyDeliveryValid(
        videoId: String,
        disposition: VideoReadyDisposition,
        capturedActiveMediaId: String? = playbackGenerations.current()?.mediaId,
        capturedEngineMediaId: String? = GeckoMediaBridge.state.mediaId
    ): Boolean {
        val mediaState = GeckoMediaBridge.state
        return MelneMexVideoReadyPolicy.isDeliveryValid(
            activeMediaId = playbackGenerations.current()?.mediaId,
            engineMediaId = mediaState.mediaId,
            transitioning = mediaState.transitioning,
            videoId = videoId,
            disposition = disposition,
            capturedActiveMediaId = capturedActiveMediaId,
            capturedEngineMediaId = capturedEngineMediaId
        )
    }

    /**
     * JavaScript on, media kept playing while the session is inactive, a desktop user agent and a
     * mobile viewport.
     */
    private fun createSessionSettings(): GeckoSessionSettings =
        GeckoSessionSettings.Builder()
            .allowJavascript(true)
            .suspendMediaWhenInactive(false)
            .userAgentMode(GeckoSessionSettings.USER_AGENT_MODE_DESKTOP)
            .viewportMode(GeckoSessionSettings.VIEWPORT_MODE_MOBILE)
            .build()

    /**
     * Same lock as getOrCreatePlayerSession, which it only delegates to.
     */
    @Synchronized
    fun getOrCreateSession(context: Context): GeckoSession = getOrCreatePlayerSession(context)

    /**
     * Returns the one player session. On first use it is built and given its permission,
     * navigation, progress and media-session delegates before it is opened. It is then opened on
     * the shared runtime and the home page is loaded with no media identity. Authorization starts
     * off.
     */
    @Synchronized
    fun getOrCreatePlayerSession(context: Context): GeckoSession {
        playerSession?.let {
            Log.d("MelneMexMedia", "PLAYER_SESSION_REUSED")
            Log.d("MelneMexStartup", "SESSION_REUSED")
            return it
        }

        val sessionStartElapsed = SystemClock.elapsedRealtime()
        Log.d("MelneMexMedia", "PLAYER_SESSION_CREATING")
        Log.d("MelneMexStartup", "SESSION_CREATE_START")

        val objectCreateStart = SystemClock.elapsedRealtime()
        val session = GeckoSession(createSessionSettings())
        Log.d("MelneMexStartup", "SESSION_OBJECT_CREATE_MS value=${SystemClock.elapsedRealtime() - objectCreateStart}")
        configurePermissionDelegate(session)
        configureNavigationDelegate(session)
        configureProgressDelegate(session)
        configureMediaSessionDelegate(session)
        val runtime = getRuntime(context)
        val openStart = SystemClock.elapsedRealtime()
        session.open(runtime)
        Log.d("MelneMexStartup", "SESSION_OPEN_CALL_MS value=${SystemClock.elapsedRealtime() - openStart}")
        val homeLoadStart = SystemClock.elapsedRealtime()
        loadUriWithDiagnostics(
            session = session,
            uri = "https://m.youtube.com",
            mediaId = null,
            generation = null,
            operationId = 0L,
            origin = "SESSION_START"
        )
        Log.d("MelneMexStartup", "HOME_LOAD_CALL_MS value=${SystemClock.elapsedRealtime() - homeLoadStart}")
        // Assigned after the home load call; the method is synchronized, so no other caller sees a
        // half-built session.
        playerSession = session
        MelneMexUiBridge.setMediaPlaybackAuthorized(false)

        val duration = SystemClock.elapsedRealtime() - sessionStartElapsed
        Log.d("MelneMexMedia", "PLAYER_SESSION_CREATED")
        Log.d("MelneMexStartup", "SESSION_CREATE_MS value=$duration")
        return session
    }

    fun createSession(context: Context): GeckoSession {
        // Every call replaces the presence context with the application context before returning
        // the shared session.
        presenceContext = context.applicationContext
        return getOrCreatePlayerSession(context)
    }

    fun searchYouTube(query: String) {
        // Only the trimmed query is logged; a blank query is ignored.
        val cleanQuery = query.trim()
        if (cleanQuery.isEmpty()) return
        Log.d("MelneMexMedia", "NATIVE_SEARCH_REQUEST query=$cleanQuery")
    }

    fun loadVideo(uri: String) {
        // The public entry always registers a new playback request and therefore a new generation.
        loadVideo(uri, registerPlaybackRequest = true)
    }

    /**
     * Loads a watch URL into the player. A registered load begins a new generation and, when the
     * context names media, a direct load operation with a 20 s transition that may not recover. An
     * unregistered load must still match expectedGeneration. Both then mark loading, mirror play
     * intent into page authorization and keep autoplay across the reload before calling loadUri.
     */
    private fun loadVideo(
        uri: String,
        registerPlaybackRequest: Boolean,
        expectedGeneration: Long? = null,
        diagnosticOperationId: Long? = null,
        loadOrigin: String = if (registerPlaybackRequest) "INITIAL" else "UNKNOWN"
    ) {
        var loadGeneration = expectedGeneration
        if (!readNewPlaybackAuthorization(reason = "load_video")) {
            Log.w("MelneMexMedia", "PLAYER_LOAD_VIDEO_DROPPED reason=ENTITLEMENT_REQUIRED")
            return
        }
        // Rewrites watch URLs for single-item playback. The result is only empty when the trimmed
        // input was blank.
        val individualUri = prepareIndividualPlaybackUri(uri)
        if (individualUri.isEmpty()) return
        Log.d("MelneMexMedia", "PLAYER_LOAD_VIDEO uri=${diagnosticNavigationUri(individualUri)}")
        val requested = if (registerPlaybackRequest) {
            val activeId = MelneMexPlaybackContext.current?.videoId
            val generation = beginPlaybackRequest("LOAD_VIDEO", activeId)
            loadGeneration = generation
            val mediaId = MelneMexPlaybackContext.current?.videoId?.trim().orEmpty()
            // Without a media id in the context no direct load operation exists, so no transition
            // or deadline is opened.
            val operation = if (mediaId.isNotEmpty()) {
                DirectLoadOperation(
                    id = directLoadOperationIds.incrementAndGet(),
                    identity = MelneMexPlaybackGeneration(generation, mediaId)
                ).also { operation ->
                    activeDirectLoadOperation = operation
                    MelneMexUiBridge.setDiagnosticPlaybackContext(operation.id, operation.identity)
                    startTransition(
                        "DIRECT_LOAD",
                        expectedIdentity = operation.identity,
                        directLoadOperationId = operation.id,
                        allowRecovery = false
                    )
                }
            } else null
            operation
        } else {
            expectedGeneration?.let { generation ->
                val activeId = MelneMexPlaybackContext.current?.videoId
                // The reload is dropped when the active generation no longer matches the context's
                // media and this generation.
                if (!playbackGenerations.matches(activeId, generation)) {
                    MelneMexPlaybackDiagnostics.record(
                        "STALE_LOAD_IGNORED",
                        "generation=$generation activeGeneration=${playbackGenerations.current()?.id ?: 0L}"
                    )
                    return
                }
            }
            null
        }

        val mediaId = MelneMexPlaybackContext.current?.videoId
        val generation = loadGeneration
        if (mediaId != null && generation != null) {
            MelneMexPlaybackContinuation.markLoading(mediaId, generation)
        }
        // The page may only start media while the user still wants playback.
        MelneMexUiBridge.setMediaPlaybackAuthorized(GeckoMediaBridge.state.requestedPlayWhenReady)
        if (generation != null && mediaId != null) {
            autoPlayState.preserveForReload(MelneMexPlaybackGeneration(generation, mediaId))
        }
        Log.d("MelneMexMedia", "PLAYER_AUTOPLAY_PENDING")
        val loadReturnStart = SystemClock.elapsedRealtime()
        // Without a player session nothing is loaded, though the return time is still logged. The
        // operation id comes from the caller, then the new direct load, then any active direct
        // load, else 0.
        playerSession?.let { session ->
            loadUriWithDiagnostics(
                session = session,
                uri = individualUri,
                mediaId = mediaId,
                generation = generation,
                operationId = diagnosticOperationId
                    ?: requested?.id
                    ?: activeDirectLoadOperation?.id
                    ?: 0L,
                origin = loadOrigin
            )
        }
        Log.d("MelneMexMedia", "PLAYER_LOAD_URI_RETURNED elapsedMs=${SystemClock.elapsedRealtime() - loadReturnStart}")
    }

    internal fun prepareIndividualPlaybackUri(uri: String): String {
        val normalized = uri.trim()
        return runCatching {
            val parsed = Uri.parse(normalized)
            val host = parsed.host.orEmpty().lowercase(Locale.ROOT)
            // Only youtube.com itself or one of its subdomains counts; endsWith(".youtube.com")
            // keeps look-alike hosts out.
            if (parsed.path != "/watch" || (host != "youtube.com" && !host.endsWith(".youtube.com"))) {
                return@runCatching normalized
            }
            val removedParameters = setOf("list", "index", "start_radio")
            val builder = parsed.buildUpon().clearQuery()
            parsed.queryParameterNames.forEach { name ->
                if (name in removedParameters || name == "autoplay") return@forEach
                parsed.getQueryParameters(name).forEach { value ->
                    builder.appendQueryParameter(name, value)
                }
            }
            builder.appendQueryParameter("autoplay", "1").build().toString()
        }.getOrDefault(normalized)
    }

    /**
     * Keeps at most one navigation reconcile pending: earlier ones are removed, and this one fires
     * after 750 ms.
     */
    private fun scheduleNavigationReconciliation(
        operationId: Long,
        mediaId: String,
        generation: Long
    ) {
        navigationReconcileHandler.removeCallbacksAndMessages(null)
        val deadline = SystemClock.elapsedRealtime() + 750L
        MelneMexPlaybackDiagnostics.record(
            "NAVIGATION_RECONCILIATION_DEADLINE_SCHEDULED",
            "operationId=$operationId mediaId=$mediaId generation=$generation " +
                "deadlineMonotonicMs=$deadline " +
                "delayMs=750"
        )
        navigationReconcileHandler.postDelayed(
            {
                MelneMexPlaybackDiagnostics.record(
                    "NAVIGATION_RECONCILIATION_DEADLINE_FIRED",
                    "operationId=$operationId mediaId=$mediaId generation=$generation"
                )
                reconcileNavigationOperation(operationId, mediaId, generation)
            },
            750L
        )
    }

    /**
     * Lets the navigation coordinator decide whether the in-page navigation took. A recovery
     * counts as in progress while transitioning after the recovery budget was spent for this
     * identity. FULL_LOAD sends the fallback URL; WAIT only records the state.
     */
    private fun reconcileNavigationOperation(operationId: Long, mediaId: String, generation: Long) {
        val mediaState = GeckoMediaBridge.state
        val recoveryInProgress = mediaState.transitioning &&
            recoveryBudget.usedFor(MelneMexPlaybackGeneration(generation, mediaId)) > 0
        val decision = navigationLoadCoordinator.reconcile(
            id = operationId,
            mediaId = mediaId,
            generation = generation,
            isPlaying = mediaState.playing,
            requestedPlayWhenReady = mediaState.requestedPlayWhenReady,
            videoReady = mediaState.videoReady,
            recoveryInProgress = recoveryInProgress
        )
        if (decision == MelneMexNavigationLoadCoordinator.Decision.FULL_LOAD) {
            requestNavigationFullLoad(
                operationId,
                "TIMEOUT_UNCONFIRMED",
                loadOrigin = "NAVIGATION_FALLBACK"
            )
        } else if (decision == MelneMexNavigationLoadCoordinator.Decision.WAIT) {
            MelneMexPlaybackDiagnostics.record(
                "NAVIGATION_RECONCILE_WAIT",
                "operationId=$operationId mediaId=$mediaId generation=$generation " +
                    "videoReady=${mediaState.videoReady} playing=${mediaState.playing} " +
                    "recoveryInProgress=$recoveryInProgress"
            )
        }
    }

    /**
     * Loads the fallback URL of the navigation with this id. It does nothing if the status names
     * another operation, and only records when the coordinator refuses to start the full load.
     */
    private fun requestNavigationFullLoad(
        operationId: Long,
        reason: String,
        loadOrigin: String = "NAVIGATION_FALLBACK"
    ) {
        val operation = navigationLoadCoordinator.status()
            ?.takeIf { it.id == operationId } ?: return
        if (!navigationLoadCoordinator.startFullLoad(operationId, operation.mediaId, operation.generation)) {
            MelneMexPlaybackDiagnostics.record(
                "RECOVERY",
                "operationId=$operationId mediaId=${operation.mediaId} generation=${operation.generation} reason=$reason action=ignored"
            )
            return
        }
        MelneMexPlaybackDiagnostics.record(
            "FULL_LOAD",
            "operationId=$operationId mediaId=${operation.mediaId} generation=${operation.generation} reason=$reason"
        )
        // Not registered, so the navigation's generation stays and loadVideo checks that it still
        // matches.
        loadVideo(
            uri = operation.fallbackUri,
            registerPlaybackRequest = false,
            expectedGeneration = operation.generation,
            diagnosticOperationId = operation.id,
            loadOrigin = loadOrigin
        )
    }

    /**
     * Handles the page's reply to an in-page navigation. WAIT means the page took it, so a check
     * is scheduled 750 ms later; any other decision falls back to a full load.
     */
    private fun handleNavigationResult(
        result: MelneMexUiBridge.NavigationResult,
        cleanVideoId: String,
        generation: Long,
        operationId: Long
    ) {
        val decision = navigationLoadCoordinator.onSpaResult(
            id = result.operationId,
            success = result.success,
            reason = result.reason
        )
        MelneMexPlaybackDiagnostics.record(
            event = "SPA_RESULT",
            detail = "operationId=${result.operationId} mediaId=${result.videoId} generation=$generation " +
                "success=${result.success} reason=${result.reason} " +
                "monotonicMs=${SystemClock.elapsedRealtime()}"
        )
        if (decision == MelneMexNavigationLoadCoordinator.Decision.WAIT) {
            Log.d("MelneMexMedia", "FAST_NAV_SUCCESS videoId=${result.videoId} method=${result.method}")
            if (result.reason == "TIMEOUT") {
                MelneMexPlaybackDiagnostics.record(
                    event = "SPA_TIMEOUT",
                    detail = "operationId=$operationId mediaId=$cleanVideoId " +
                        "generation=$generation monotonicMs=${SystemClock.elapsedRealtime()}"
                )
            }
            scheduleNavigationReconciliation(operationId, cleanVideoId, generation)
            return
        }

        Log.w("MelneMexMedia", "FAST_NAV_FALLBACK videoId=$cleanVideoId reason=${result.reason}")
        requestNavigationFullLoad(
            operationId,
            result.reason.ifBlank { "SPA_FAILURE" },
            loadOrigin = "NAVIGATION_FALLBACK"
        )
    }

    /**
     * Navigates the player page to a video in place and falls back to a full load
     * when the page bridge is unavailable.
     */
    fun navigateVideoFastOrFallback(
        videoId: String,
        fallbackUri: String,
        expectedGeneration: Long?,
    ) {
        // Checked before any state changes, so a refused navigation leaves the current item
        // untouched.
        if (!readNewPlaybackAuthorization(reason = "fast_navigation")) {
            Log.w("MelneMexMedia", "FAST_NAV_DROPPED reason=ENTITLEMENT_REQUIRED")
            return
        }
        val mediaId = videoId.trim()
        val fallback = fallbackUri.trim()
        if (mediaId.isEmpty() || fallback.isEmpty()) {
            Log.w("MelneMexMedia", "FAST_NAV_DROPPED reason=INVALID_ARGUMENTS")
            return
        }

        Log.d("MelneMexMedia", "FAST_NAV_REQUEST videoId=$mediaId")
        // Callers that already began a request pass its generation; otherwise a new one is begun
        // here.
        val requestGeneration = expectedGeneration ?: beginPlaybackRequest(
            "FAST_NAV", mediaId,
        )
        val activeGeneration = playbackGenerations.current()
        // The active identity must be exactly this media and generation, or a newer request won
        // and this one stops.
        if (activeGeneration == null ||
            activeGeneration.mediaId != mediaId ||
            activeGeneration.id != requestGeneration
        ) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_LOAD_IGNORED",
                "mediaId=$mediaId generation=$requestGeneration " +
                    "activeMediaId=${activeGeneration?.mediaId.orEmpty()} " +
                    "activeGeneration=${activeGeneration?.id ?: 0L}",
            )
            return
        }
        // One navigation per generation; a second call for the same generation is dropped.
        if (lastLoadRequestGeneration == requestGeneration) {
            MelneMexPlaybackDiagnostics.record(
                "DUPLICATE_LOAD_IGNORED",
                "mediaId=$mediaId generation=$requestGeneration",
            )
            return
        }

        lastLoadRequestGeneration = requestGeneration
        MelneMexPlaybackContinuation.markLoading(mediaId, requestGeneration)
        val operationId = navigationOperationIds.incrementAndGet()
        activeNavigationOperationId = operationId
        // The coordinator keeps the fallback URL, so a later full load needs only the operation
        // id.
        navigationLoadCoordinator.begin(operationId, mediaId, requestGeneration, fallback)
        MelneMexUiBridge.setDiagnosticPlaybackContext(
            operationId,
            MelneMexPlaybackGeneration(requestGeneration, mediaId),
        )
        MelneMexPlaybackDiagnostics.record(
            "SPA_REQUEST",
            "operationId=$operationId mediaId=$mediaId " +
                "generation=$requestGeneration monotonicMs=${SystemClock.elapsedRealtime()}",
        )

        MelneMexUiBridge.setMediaPlaybackAuthorized(
            GeckoMediaBridge.state.requestedPlayWhenReady
        )
        // The reply is handled through handleNavigationResult; false means the bridge did not take
        // the request, and the fallback runs at once.
        val accepted = MelneMexUiBridge.navigateVideoAwaitResult(
            mediaId,
            operationId,
        ) { result ->
            handleNavigationResult(result, mediaId, requestGeneration, operationId)
        }
        if (!accepted) {
            Log.w("MelneMexMedia", "FAST_NAV_FALLBACK videoId=$mediaId reason=BRIDGE_UNAVAILABLE")
            requestNavigationFullLoad(
                operationId,
                reason = "BRIDGE_UNAVAILABLE",
            )
        }
    }

    internal fun diagnosticNavigationUri(uri: String): String = runCatching {
        val parsed = Uri.parse(uri)
        val scheme = parsed.scheme.orEmpty().take(16)
        val host = parsed.host.orEmpty().take(80)
        val path = parsed.path.orEmpty().take(96)
        if (scheme.isBlank() && host.isBlank() && path.isBlank()) "unknown" else "$scheme://$host$path"
    }.getOrElse { "invalid" }

    internal fun diagnosticSessionState(session: GeckoSession): String {
        // Read under the same lock that loadUriWithDiagnostics writes with; 0 when this session
        // never loaded.
        val latestAttemptId = synchronized(latestDiagnosticLoadAttemptBySession) {
            latestDiagnosticLoadAttemptBySession[session] ?: 0L
        }
        val activeGeneration = playbackGenerations.current()
        return "sessionId=${System.identityHashCode(session)} " +
            "sessionOpen=${session.isOpen} " +
            "latestAttemptId=$latestAttemptId " +
            "correlation=unmatched " +
            "activeAtCallbackMediaId=${activeGeneration?.mediaId.orEmpty()} " +
            "activeAtCallbackGeneration=${activeGeneration?.id ?: 0L}"
    }

    /**
     * Registers the attempt under the map lock before calling loadUri, so the attempt is recorded
     * whatever happens during the call. If loadUri throws, the exception is recorded with the
     * elapsed time and rethrown; the attempt stays queued.
     */
    private fun loadUriWithDiagnostics(
        session: GeckoSession,
        uri: String,
        mediaId: String?,
        generation: Long?,
        operationId: Long,
        origin: String,
    ) {
        val attemptId = diagnosticLoadAttemptIds.incrementAndGet()
        val sessionId = System.identityHashCode(session)
        synchronized(latestDiagnosticLoadAttemptBySession) {
            latestDiagnosticLoadAttemptBySession[session] = attemptId
            val context = DiagnosticLoadAttemptContext(
                attemptId,
                origin,
                mediaId.orEmpty(),
                generation ?: 0L,
                operationId,
                diagnosticNavigationUri(uri),
            )
            diagnosticLoadAttemptContextBySession[session] = context
            pendingDiagnosticLoadAttemptsBySession
                .getOrPut(session) { ArrayDeque() }
                .addLast(context)
        }
        val serviceStartedAtMs = SystemClock.elapsedRealtime()

        MelneMexPlaybackDiagnostics.record(
            "GECKO_LOAD_URI_REQUEST",
            "attemptId=$attemptId sessionId=$sessionId " +
                "sessionOpen=${session.isOpen} origin=$origin " +
                "mediaId=${mediaId.orEmpty()} generation=${generation ?: 0L} " +
                "operationId=$operationId uri=${diagnosticNavigationUri(uri)}",
        )

        try {
            session.loadUri(uri)
        } catch (throwable: Throwable) {
            MelneMexPlaybackDiagnostics.record(
                "GECKO_LOAD_URI_THROWN",
                "attemptId=$attemptId sessionId=$sessionId " +
                    "origin=$origin exception=${throwable.javaClass.simpleName} elapsedMs=${SystemClock.elapsedRealtime() - serviceStartedAtMs}",
            )
            throw throwable
        }

        MelneMexPlaybackDiagnostics.record(
            "GECKO_LOAD_URI_RETURNED",
            "attemptId=$attemptId sessionId=$sessionId " +
                "sessionOpen=${session.isOpen} origin=$origin " +
                "elapsedMs=${SystemClock.elapsedRealtime() - serviceStartedAtMs}",
        )
    }

    private fun configureNavigationDelegate(session: GeckoSession) {
        session.navigationDelegate = GeckoNavigationDelegate()
    }

    private fun configureProgressDelegate(session: GeckoSession) {
        // The holders start empty: no page has started yet.
        session.progressDelegate = GeckoProgressDelegate(
            Ref.LongRef(),
            Ref.LongRef(),
            Ref.ObjectRef<String>().apply { element = "" },
            Ref.ObjectRef<String>().apply { element = "" },
        )
    }

    private fun configurePermissionDelegate(session: GeckoSession) {
        session.permissionDelegate = GeckoPermissionDelegate()
    }

    /**
     * Sends the pending autoplay for the current identity once autoPlayState agrees. An active
     * session of a matching generation, where 0 matches any, is told to play; otherwise the page
     * is asked for an authorized start. Returns true only when a command went out.
     */
    internal fun requestPendingAutoPlay(mediaSession: MediaSession): Boolean {
        val identity = playbackGenerations.current() ?: return false
        if (!autoPlayState.requestPending(identity)) return false

        val transportState = GeckoMediaBridge.state
        val sessionActive = mediaSession.isActive
        val sessionGenerationMatches = activeMediaSessionGeneration == 0L ||
            activeMediaSessionGeneration == identity.id
        MelneMexPlaybackDiagnostics.record(
            "AUTOPLAY_DISPATCH_ATTEMPT",
            "mediaId=${identity.mediaId} generation=${identity.id} " +
                "session=${System.identityHashCode(mediaSession)} " +
                "bindingCurrent=${isCurrentBinding(mediaSession)} " +
                "requestedPlayWhenReady=${transportState.requestedPlayWhenReady} " +
                "actualIsPlaying=${transportState.playing} " +
                "transitioning=${transportState.transitioning} " +
                "portConnected=${MelneMexUiBridge.isConnected} " +
                "sessionActive=$sessionActive " +
                "sessionGenerationMatches=$sessionGenerationMatches " +
                "activeSessionGeneration=$activeMediaSessionGeneration",
        )

        Log.d("MelneMexMedia", "PLAYER_AUTOPLAY_REQUEST")
        val dispatched = if (sessionActive && sessionGenerationMatches) {
            // An active session of the current generation is started directly.
            mediaSession.play()
            MelneMexPlaybackDiagnostics.record(
                "AUTOPLAY_COMMAND_SENT",
                "mediaId=${identity.mediaId} generation=${identity.id} " +
                    "session=${System.identityHashCode(mediaSession)} mechanism=media_session",
            )
            true
        } else {
            // Otherwise the start is requested through the page.
            MelneMexUiBridge.requestAuthorizedPlaybackStart(identity).also { requested ->
                if (requested) {
                    MelneMexPlaybackDiagnostics.record(
                        "AUTOPLAY_COMMAND_SENT",
                        "mediaId=${identity.mediaId} generation=${identity.id} " +
                            "session=${System.identityHashCode(mediaSession)} " +
                            "mechanism=authorized_dom " +
                            "reason=${if (!sessionActive) "session_inactive" else "reused_session_generation"}",
                    )
                }
            }
        }
        if (!dispatched) return false
        MelneMexPlaybackDiagnostics.record(
            "PLAY_REQUESTED", "mediaId=${identity.mediaId} generation=${identity.id} source=pending_autoplay",
        )
        return true
    }

    /**
     * Accepts a start report for an identity. Read-only checks come first: coordinator phase, then
     * autoplay and bridge intent. The confirming calls follow and may still refuse. Only then is
     * the session adopted, the navigation confirmed, the bridge set playing, the wake lock taken,
     * the watchdog restarted and presence started. The transition closes last. Returns whether the
     * start was applied.
     */
    internal fun confirmPlaybackStarted(
        identity: MelneMexPlaybackGeneration,
        mediaSession: MediaSession,
        source: String,
    ): Boolean {
        if (!playbackCoordinator.canAcceptStarted(identity)) {
            MelneMexPlaybackDiagnostics.record(
                "START_DECISION",
                "mediaId=${identity.mediaId} generation=${identity.id} accepted=false reason=phase_or_intent",
            )
            return false
        }
        val accepted = autoPlayState.canConfirm(identity, true) &&
            GeckoMediaBridge.canConfirmPlayState(identity, true)
        if (!accepted) {
            MelneMexPlaybackDiagnostics.record(
                "START_DECISION",
                "mediaId=${identity.mediaId} generation=${identity.id} " +
                    "accepted=false reason=command_or_autoplay_intent",
            )
            return false
        }
        MelneMexPlaybackDiagnostics.record(
            "START_DECISION",
            "mediaId=${identity.mediaId} generation=${identity.id} accepted=true source=$source",
        )
        // The start is confirmed again before its effects are applied.
        if (!autoPlayState.confirm(identity, true)) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_CONTROL_CALLBACK_IGNORED",
                "mediaId=${identity.mediaId} generation=${identity.id} source=$source",
            )
            return false
        }
        if (!GeckoMediaBridge.confirmPlayState(identity, true, source)) return false
        if (!playbackCoordinator.onStarted(identity)) return false
        // The reporting session becomes the one system controls act on.
        activeMediaSession = mediaSession
        val navigationOperation = navigationLoadCoordinator.status()
        if (navigationOperation != null &&
            navigationOperation.mediaId == identity.mediaId &&
            navigationOperation.generation == identity.id &&
            navigationLoadCoordinator.onPlaybackConfirmed(
                navigationOperation.id,
                identity.mediaId,
                identity.id,
            )
        ) {
            MelneMexPlaybackDiagnostics.record(
                "PLAY_CONFIRMED",
                "operationId=${navigationOperation.id} mediaId=${identity.mediaId} " +
                    "generation=${identity.id} source=$source " +
                    "monotonicMs=${SystemClock.elapsedRealtime()}",
            )
            // Confirmed play makes the pending navigation reconcile moot.
            navigationReconcileHandler.removeCallbacksAndMessages(null)
        }
        GeckoMediaBridge.updateForIdentity(identity, "PLAY") { it.copy(playing = true) }
        MelneMexPlaybackWakeLock.acquire(
            "playback_started",
            identity.mediaId,
            identity.id,
        )
        MelneMexPlaybackContinuation.markPlaying(identity.mediaId, identity.id)
        GeckoMediaBridge.notifyCurrentState()
        MelneMexPlaybackDiagnostics.record(
            "PLAYBACK_START",
            "mediaId=${identity.mediaId} generation=${identity.id} " +
                "activeMediaId=${identity.mediaId} activeGeneration=${identity.id} source=$source",
        )
        // Reset before start, so the new chain begins from fresh watchdog state for this identity.
        completionWatchdog.reset(identity.mediaId, identity.id)
        startCompletionWatchdog(identity.mediaId, identity.id)
        MelneMexPlaybackProgressTracker.onPlaybackStarted()
        presenceContext?.let { context -> ZunoPresenceManager.playbackStarted(context) }
        completeTransition()
        return true
    }

    /**
     * Applies a pause the coordinator accepts. preservePlayIntent true is an observed pause that
     * keeps the wish to play; false is a user pause that marks a user action and a user pause in
     * autoplay. Both stop reality checks, progress, presence and the watchdog. The wake lock is
     * only released outside a transition.
     */
    private fun applyConfirmedPause(
        identity: MelneMexPlaybackGeneration,
        preservePlayIntent: Boolean,
        source: String,
    ): Boolean {
        val accepted = if (preservePlayIntent) {
            playbackCoordinator.onObservedPaused(identity)
        } else {
            playbackCoordinator.onPaused(identity)
        }
        if (!accepted) return false
        playbackRealityReconciler.invalidate()
        playbackRealityCheckHandler.removeCallbacksAndMessages(null)
        if (!preservePlayIntent) completionWatchdog.markUserAction()
        MelneMexPlaybackContinuation.markPaused(identity.mediaId, identity.id)
        // An observed pause keeps the play intent; any other pause is recorded as a user pause.
        if (!preservePlayIntent) {
            autoPlayState.requestUserPause(identity)
        }
        MelneMexPlaybackProgressTracker.onPlaybackPaused()
        ZunoPresenceManager.playbackStopped()
        stopCompletionWatchdog("paused_$source")
        // The wake lock is kept while a transition is in progress.
        if (!GeckoMediaBridge.state.transitioning) {
            MelneMexPlaybackWakeLock.releaseForUserPause()
        }
        MelneMexPlaybackDiagnostics.record(
            "PAUSE_EFFECT_APPLIED",
            "mediaId=${identity.mediaId} generation=${identity.id} " +
                "source=$source preservePlayIntent=$preservePlayIntent",
        )
        return true
    }

    /**
     * Handles a pause callback from Gecko. A stale binding is ignored. If the bridge confirms the
     * pause it is applied at once; otherwise the page is asked for the element state, and the
     * pause is applied only if no command arrived meanwhile and the element is the same media and
     * paused.
     */
    internal fun handleGeckoPauseObserved(mediaSession: MediaSession) {
        if (!isCurrentBinding(mediaSession)) {
            recordStaleCallback("PAUSE", mediaSession)
            return
        }
        val binding = currentBinding(mediaSession)
        val current = playbackGenerations.current()
        // Repeats the binding check on the values used below, so the identity built from the
        // binding is the active one.
        if (binding == null || current == null || binding.mediaId != current.mediaId ||
            binding.generation != current.id
        ) {
            recordStaleCallback("PAUSE", mediaSession)
            return
        }
        val baseIdentity = MelneMexPlaybackGeneration(binding.generation, binding.mediaId)
        if (!playbackCoordinator.canAcceptPaused(baseIdentity)) return
        if (GeckoMediaBridge.confirmPlayState(baseIdentity, false, "gecko_pause")) {
            applyConfirmedPause(baseIdentity, false, "gecko_pause_ack")
            return
        }

        // The bridge did not confirm the pause. Capture the command state now, ask the page
        // for its media state, then discard the result if another command arrived meanwhile.
        val state = GeckoMediaBridge.state
        val requestId = ++pauseObservationRequestId
        val expectedCommandSequence = state.commandSequence
        val expectedRequestedPlayWhenReady = state.requestedPlayWhenReady
        MelneMexPlaybackDiagnostics.record(
            "PAUSE_OBSERVATION_REQUESTED",
            "requestId=$requestId mediaId=${baseIdentity.mediaId} generation=${baseIdentity.id} " +
                "commandSequence=$expectedCommandSequence requestedPlayWhenReady=$expectedRequestedPlayWhenReady"
        )
        if (!MelneMexUiBridge.requestMediaReconciliation(baseIdentity, { reconciliation ->
                if (requestId != pauseObservationRequestId) return@requestMediaReconciliation
                // A new generation while the page answered voids the reply.
                if (playbackGenerations.current() != baseIdentity) return@requestMediaReconciliation
                val afterState = GeckoMediaBridge.state
                // Any play or pause command sent since the request changes the sequence or intent,
                // and the observation is then out of date.
                if (afterState.commandSequence != expectedCommandSequence ||
                    afterState.requestedPlayWhenReady != expectedRequestedPlayWhenReady ||
                    afterState.commandPending
                ) {
                    MelneMexPlaybackDiagnostics.record(
                        "PAUSE_OBSERVATION_IGNORED",
                        "requestId=$requestId mediaId=${baseIdentity.mediaId} generation=${baseIdentity.id} " +
                            "reason=control_sequence_changed expectedSequence=$expectedCommandSequence actualSequence=${afterState.commandSequence}"
                    )
                    return@requestMediaReconciliation
                }
                if (reconciliation == null) {
                    MelneMexPlaybackDiagnostics.record(
                        "PAUSE_OBSERVATION_INCONCLUSIVE",
                        "requestId=$requestId mediaId=${baseIdentity.mediaId} generation=${baseIdentity.id} reason=no_result"
                    )
                    return@requestMediaReconciliation
                }
                // A missing response generation is accepted; a missing content id is accepted; the
                // URL id must match and the element must not have ended.
                val sameIdentity = (reconciliation.responseGeneration == null ||
                    reconciliation.responseGeneration == baseIdentity.id) &&
                    reconciliation.observedUrlVideoId == baseIdentity.mediaId &&
                    (reconciliation.observedContentId == null || reconciliation.observedContentId == baseIdentity.mediaId) &&
                    !reconciliation.ended
                if (!sameIdentity || !reconciliation.paused) {
                    MelneMexPlaybackDiagnostics.record(
                        "PAUSE_OBSERVATION_IGNORED",
                        "requestId=$requestId mediaId=${baseIdentity.mediaId} generation=${baseIdentity.id} " +
                            "reason=identity_or_state observedUrlVideoId=${reconciliation.observedUrlVideoId.orEmpty()} " +
                            "observedContentId=${reconciliation.observedContentId.orEmpty()} ended=${reconciliation.ended} paused=${reconciliation.paused}"
                    )
                    return@requestMediaReconciliation
                }
                // With play still requested, the pause is observed without dropping the intent;
                // otherwise it is confirmed as the user's pause.
                val confirmed = if (expectedRequestedPlayWhenReady) {
                    GeckoMediaBridge.observeActualPause(baseIdentity, "gecko_pause_observation")
                } else {
                    GeckoMediaBridge.confirmPlayState(baseIdentity, false, "gecko_pause_observation")
                }
                if (confirmed) applyConfirmedPause(baseIdentity, expectedRequestedPlayWhenReady, "gecko_pause_observation")
            })
        ) {
            MelneMexPlaybackDiagnostics.record(
                "PAUSE_OBSERVATION_INCONCLUSIVE",
                "requestId=$requestId mediaId=${baseIdentity.mediaId} generation=${baseIdentity.id} reason=unavailable"
            )
        }
    }

    private fun configureMediaSessionDelegate(session: GeckoSession) {
        session.setMediaSessionDelegate(MediaSessionDelegate())
    }

    // Play commands from system controls must pass the coordinator's authorization before dispatch.
    fun playMedia() {
        // System play needs a session, an active identity and a coordinator that holds the same
        // identity; each missing piece drops the command with a record.
        val mediaSession = activeMediaSession
        Log.d("MelneMexMedia", "SYSTEM_PLAY_REQUEST active=${mediaSession != null}")
        if (mediaSession == null) {
            Log.w("MelneMexMedia", "SYSTEM_PLAY_DROPPED reason=NO_ACTIVE_MEDIA_SESSION")
            return
        }
        val identity = playbackGenerations.current()
            ?: run {
                MelneMexPlaybackDiagnostics.record("SYSTEM_PLAY_DROPPED", "reason=NO_ACTIVE_IDENTITY")
                return
            }
        val coordinator = playbackCoordinator
        val coordinatorState = coordinator.snapshot()
        if (coordinatorState.identity != identity) {
            MelneMexPlaybackDiagnostics.record(
                "SYSTEM_PLAY_DROPPED",
                "reason=IDENTITY_MISMATCH requestedMediaId=${identity.mediaId} requestedGeneration=${identity.id} " +
                    "coordinatorMediaId=${coordinatorState.identity?.mediaId} coordinatorGeneration=${coordinatorState.identity?.id}"
            )
            return
        }

        // After the media has ended, play reloads it.
        if (coordinatorState.phase == PlaybackPhase.ENDED) {
            MelneMexPlaybackDiagnostics.record(
                "REPLAY_REQUESTED",
                "mediaId=${identity.mediaId} generation=${identity.id}"
            )
            // The context URL is used when present, else a watch URL built from the media id.
            val replayUrl = MelneMexPlaybackContext.current?.videoUrl?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "https://www.youtube.com/watch?v=${identity.mediaId}"
            // The public loadVideo begins a new generation, so the replay is a fresh load.
            loadVideo(replayUrl)
            return
        }

        val intent = GeckoMediaBridge.state
        MelneMexPlaybackDiagnostics.record(
            "PLAY_DISPATCH_EVALUATED",
            "mediaId=${identity.mediaId} generation=${identity.id} coordinatorPhase=${coordinatorState.phase} " +
                "coordinatorActualIsPlaying=${coordinatorState.actualIsPlaying} " +
                "coordinatorRequestedPlayWhenReady=${coordinatorState.requestedPlayWhenReady} " +
                "bridgePlaying=${intent.playing} bridgeRequestedPlayWhenReady=${intent.requestedPlayWhenReady} " +
                "bridgeCommandPending=${intent.commandPending} bridgeCommandSequence=${intent.commandSequence}"
        )

        // The coordinator decides from the bridge state whether a play command is still needed.
        if (!coordinator.shouldDispatchPlay(
                identity,
                intent.commandPending,
                intent.requestedPlayWhenReady,
                intent.playing
            )
        ) {
            MelneMexPlaybackDiagnostics.record(
                "SYSTEM_PLAY_DROPPED",
                "reason=COORDINATOR_ALREADY_PLAYING mediaId=${identity.mediaId} generation=${identity.id} " +
                    "coordinatorPhase=${coordinatorState.phase} coordinatorActualIsPlaying=${coordinatorState.actualIsPlaying} " +
                    "bridgePlaying=${intent.playing} bridgeRequestedPlayWhenReady=${intent.requestedPlayWhenReady} " +
                    "bridgeCommandPending=${intent.commandPending}"
            )
            return
        }
        // Resume must be authorized by the coordinator before any state changes.
        if (!coordinator.authorizeResume(identity)) {
            MelneMexPlaybackDiagnostics.record(
                "USER_PLAY_REJECTED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=COORDINATOR"
            )
            return
        }
        // A new command voids any pause observation and resets the reality check for this command.
        invalidatePauseObservation("new_play_command")
        playbackRealityReconciler.resetForNewCommand(identity)
        playbackRealityCheckHandler.removeCallbacksAndMessages(null)
        // The bridge's sequence for this command; null means the bridge no longer holds this
        // identity.
        val commandSequence = GeckoMediaBridge.requestPlayIntent(identity, true)
            ?: run {
                MelneMexPlaybackDiagnostics.record(
                    "SYSTEM_PLAY_DROPPED",
                    "reason=BRIDGE_IDENTITY_MISMATCH mediaId=${identity.mediaId} generation=${identity.id}"
                )
                return
            }
        autoPlayState.requestUserPlay(identity)
        MelneMexPlaybackDiagnostics.record(
            "USER_PLAY_REQUESTED",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=$commandSequence " +
                "requestedPlayWhenReady=true actualIsPlaying=${GeckoMediaBridge.state.playing}"
        )
        MelneMexPlaybackWakeLock.acquire("play_requested", identity.mediaId, identity.id)
        Log.d("MelneMexMedia", "SYSTEM_PLAY_EXECUTE")
        // The page may start media from now on, which the authorized start below relies on.
        MelneMexUiBridge.setMediaPlaybackAuthorized(true)
        val sessionActive = mediaSession.isActive
        // An active session is played directly; otherwise the page is asked, and a refusal is
        // recorded but the command is still followed up.
        val dispatched = if (sessionActive) {
            mediaSession.play()
            true
        } else {
            MelneMexUiBridge.requestAuthorizedPlaybackStart(identity)
        }
        if (!dispatched) {
            MelneMexPlaybackDiagnostics.record(
                "USER_PLAY_DISPATCH_UNAVAILABLE",
                "mediaId=${identity.mediaId} generation=${identity.id} sessionActive=$sessionActive " +
                    "portConnected=${MelneMexUiBridge.isConnected}"
            )
        }
        MelneMexPlaybackDiagnostics.record(
            "PLAY_COMMAND_SENT",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=$commandSequence " +
                "mechanism=${if (sessionActive) "media_session" else "authorized_dom"} dispatched=$dispatched"
        )
        // After 1.5 s the bridge is asked whether this play was confirmed.
        scheduleControlReconciliation(identity, commandSequence)
    }

    fun pauseMedia() {
        val mediaSession = activeMediaSession
        Log.d("MelneMexMedia", "SYSTEM_PAUSE_REQUEST active=${mediaSession != null}")
        if (mediaSession == null) {
            Log.w("MelneMexMedia", "SYSTEM_PAUSE_DROPPED reason=NO_ACTIVE_MEDIA_SESSION")
            return
        }
        // Without an identity, or when the bridge refuses the pause intent, the command is dropped
        // silently.
        val identity = playbackGenerations.current() ?: return
        val commandSequence = GeckoMediaBridge.requestPlayIntent(identity, false) ?: return
        invalidatePauseObservation("new_pause_command")
        autoPlayState.requestUserPause(identity)
        // A user pause resolves a pending natural-end reconciliation for the current identity.
        if (naturalEndReconciliationPending == identity) {
            // The pending STOP is settled as a user pause: reconciliation ends and the
            // coordinator, continuation and watchdog take the pause.
            resolveRejectedNaturalEnd(identity, "user_pause")
            playbackCoordinator.onPaused(identity)
            MelneMexPlaybackContinuation.markPaused(identity.mediaId, identity.id)
            stopCompletionWatchdog("user_pause_during_stop_reconciliation")
        }
        MelneMexPlaybackDiagnostics.record(
            "USER_PAUSE_REQUESTED",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=$commandSequence " +
                "requestedPlayWhenReady=false actualIsPlaying=${GeckoMediaBridge.state.playing}"
        )
        MelneMexPlaybackWakeLock.releaseForUserPause()
        Log.d("MelneMexMedia", "SYSTEM_PAUSE_EXECUTE")
        mediaSession.pause()
        MelneMexPlaybackDiagnostics.record(
            "PAUSE_COMMAND_SENT",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=$commandSequence"
        )
        // Authorization is withdrawn after the pause is sent, so the page cannot restart media on
        // its own.
        MelneMexUiBridge.setMediaPlaybackAuthorized(false)
        scheduleControlReconciliation(identity, commandSequence)
    }

    fun seekMedia(positionMs: Long) {
        val mediaSession = activeMediaSession
        val identity = playbackGenerations.current()
        if (mediaSession == null || identity == null) {
            MelneMexPlaybackDiagnostics.record("SEEK_REJECTED", "reason=NO_ACTIVE_SESSION_OR_IDENTITY")
            return
        }
        // Milliseconds to seconds with a floor of zero, e.g. 90_500 becomes 90.5 and -300 becomes
        // 0.0.
        val seconds = positionMs.coerceAtLeast(0L) / 1000.0
        Log.d("MelneMexMedia", "SYSTEM_SEEK_REQUEST target=$seconds active=true")
        Log.d("MelneMexMedia", "SYSTEM_SEEK_EXECUTE target=$seconds")
        // The second argument requests a precise rather than a fast seek.
        mediaSession.seekTo(seconds, false)
        // Guard and watchdog learn of the seek so a jump near the end is not read as a natural
        // end.
        val sourceGeneration = autoNextGuard.markUserSeek(identity, positionMs)
        completionWatchdog.markSeek(identity, positionMs)
        MelneMexPlaybackDiagnostics.record(
            "SEEK_REQUESTED",
            "mediaId=${identity.mediaId} generation=${identity.id} targetPositionMs=${positionMs.coerceAtLeast(0L)} " +
                "sequence=${sourceGeneration ?: 0L}"
        )
    }

    /**
     * Steps back through the native queue when queue and context agree, and otherwise asks the web
     * page's session for its previous track. Both paths need authorization, a session and no
     * transition in progress.
     */
    @Synchronized
    fun previousMedia() {
        if (!readNewPlaybackAuthorization(reason = "previous")) {
            Log.w("MelneMexMedia", "SYSTEM_PREVIOUS_DROPPED reason=ENTITLEMENT_REQUIRED")
            return
        }
        val mediaSession = activeMediaSession
        val state = GeckoMediaBridge.state

        Log.d(
            "MelneMexMedia",
            "SYSTEM_PREVIOUS_REQUEST active=${mediaSession != null} transitioning=${state.transitioning}"
        )

        if (mediaSession == null) {
            Log.w(
                "MelneMexMedia",
                "SYSTEM_PREVIOUS_DROPPED reason=NO_ACTIVE_MEDIA_SESSION"
            )
            return
        }
        if (state.transitioning) {
            Log.w(
                "MelneMexMedia",
                "SYSTEM_PREVIOUS_DROPPED reason=TRANSITION_IN_PROGRESS"
            )
            return
        }

        val queueItem = MelneMexPlaybackQueue.current()
        val stableContext = MelneMexPlaybackContext.current

        if (queueItem != null && stableContext != null && queueItem.videoId == stableContext.videoId) {
            // At the start of the queue there is nothing to go back to, and the command is
            // dropped.
            val previous = MelneMexPlaybackQueue.previous()
            if (previous == null) {
                Log.d(
                    "MelneMexMedia",
                    "SYSTEM_PREVIOUS_DROPPED reason=START_OF_NATIVE_QUEUE"
                )
                return
            }
            MelneMexPlaybackProgressTracker.flush()
            val nextContext = previous.copy(lastPlayedAt = System.currentTimeMillis())
            MelneMexPlaybackContext.setCurrent(nextContext)
            // The new generation is passed to navigateVideoFastOrFallback below, so it does not
            // begin another.
            val playbackGeneration = beginPlaybackRequest(
                reason = "PREVIOUS",
                mediaId = nextContext.videoId
            )
            autoNextGuard.onNewMedia(nextContext.videoId)
            MelneMexPlaybackProgressTracker.resetInterval()

            GeckoMediaBridge.update {
                it.copy(
                    title = nextContext.title,
                    artist = nextContext.artist
                )
            }

            // The transition opens before the navigation, so its deadline covers the whole load.
            startTransition("PREVIOUS")

            Log.d(
                "MelneMexMedia",
                "SYSTEM_PREVIOUS_NATIVE_EXECUTE videoId=${nextContext.videoId} queueIndex=${MelneMexPlaybackQueue.index()} queueSize=${MelneMexPlaybackQueue.size()}"
            )
            navigateVideoFastOrFallback(
                videoId = nextContext.videoId,
                fallbackUri = nextContext.videoUrl,
                expectedGeneration = playbackGeneration
            )
            return
        }

        // Queue and context disagree, so the page's own previous track is used under a transition.
        startTransition("PREVIOUS")
        Log.d(
            "MelneMexMedia",
            "SYSTEM_PREVIOUS_WEB_FALLBACK_EXECUTE"
        )
        mediaSession.previousTrack()
    }

    /**
     * Advances to the next queue item, or the page's next track when queue and context disagree. A
     * media_session trigger is recorded for analytics with a key that includes the clock, so every
     * press counts. Completed ids from a natural end are checked against the queue first; a
     * missing or identical next item stops the advance.
     */
    @Synchronized
    fun nextMedia(
        trigger: String = "unknown",
        completedMediaId: String? = null,
        completedGeneration: Long? = null
    ) {
        if (trigger == "media_session") {
            val context = presenceContext
            val entry = MelneMexPlaybackContext.current
            val videoId = entry?.videoId
            if (context != null) {
                ZunoPlaybackAnalytics.record(
                    context,
                    "media_session_next",
                    mapOf(
                        "videoId" to videoId.orEmpty(),
                        "queueSize" to MelneMexPlaybackQueue.size().toString(),
                        "queueIndex" to MelneMexPlaybackQueue.index().toString()
                    ),
                    "media_session_next:${videoId.orEmpty()}:${SystemClock.elapsedRealtime()}"
                )
            }
        }
        if (!readNewPlaybackAuthorization(reason = "next")) {
            Log.w("MelneMexMedia", "SYSTEM_NEXT_DROPPED reason=ENTITLEMENT_REQUIRED")
            return
        }
        val mediaSession = activeMediaSession
        val state = GeckoMediaBridge.state

        Log.d(
            "MelneMexMedia",
            "SYSTEM_NEXT_REQUEST active=${mediaSession != null} transitioning=${state.transitioning}"
        )

        if (mediaSession == null) {
            Log.w(
                "MelneMexMedia",
                "SYSTEM_NEXT_DROPPED reason=NO_ACTIVE_MEDIA_SESSION"
            )
            return
        }
        if (state.transitioning) {
            Log.w(
                "MelneMexMedia",
                "SYSTEM_NEXT_DROPPED reason=TRANSITION_IN_PROGRESS"
            )
            return
        }

        val queueItem = MelneMexPlaybackQueue.current()
        val stableContext = MelneMexPlaybackContext.current

        if (queueItem != null && stableContext != null && queueItem.videoId == stableContext.videoId) {
            val activeGeneration = playbackGenerations.current()
            if (completedMediaId != null && !MelneMexNaturalEndIdentityPolicy.isCurrent(
                    completedMediaId = completedMediaId,
                    completedGeneration = completedGeneration,
                    activeIdentity = activeGeneration,
                    queueCurrentMediaId = queueItem.videoId,
                    playbackContextMediaId = stableContext.videoId
                )
            ) {
                MelneMexPlaybackDiagnostics.record(
                    "STALE_COMPLETION_IGNORED",
                    "mediaId=$completedMediaId generation=${completedGeneration ?: 0L} activeMediaId=${activeGeneration?.mediaId.orEmpty()} activeGeneration=${activeGeneration?.id ?: 0L}"
                )
                return
            }
            // Advances after the completed queue item; null means the end of the queue.
            val next = MelneMexPlaybackQueue.advanceAfter(queueItem.videoId)
            if (next == null) {
                Log.d(
                    "MelneMexMedia",
                    "SYSTEM_NEXT_DROPPED reason=END_OF_NATIVE_QUEUE"
                )
                return
            }
            // A next item naming the same media would replay the item, so the advance is aborted.
            if (next.videoId == queueItem.videoId) {
                MelneMexPlaybackDiagnostics.record(
                    "AUTO_NEXT_ABORT_SAME_MEDIA",
                    "mediaId=${queueItem.videoId}"
                )
                return
            }
            MelneMexPlaybackDiagnostics.record(
                "QUEUE_NEXT_SELECTED",
                "completedMediaId=${queueItem.videoId} nextMediaId=${next.videoId} queueIndex=${MelneMexPlaybackQueue.index()} activeGeneration=${playbackGenerations.current()?.id ?: 0L}"
            )
            MelneMexPlaybackProgressTracker.flush()
            val nextContext = next.copy(lastPlayedAt = System.currentTimeMillis())
            MelneMexPlaybackContext.setCurrent(nextContext)
            val playbackGeneration = beginPlaybackRequest(
                reason = "NEXT",
                mediaId = nextContext.videoId
            )
            MelneMexPlaybackDiagnostics.record(
                "QUEUE_ADVANCED",
                "mediaId=${nextContext.videoId} generation=$playbackGeneration queueIndex=${MelneMexPlaybackQueue.index()}"
            )
            autoNextGuard.onNewMedia(nextContext.videoId)
            MelneMexPlaybackProgressTracker.resetInterval()

            // Besides the metadata, the two timing fields of the shown media are reset for the new item.
            GeckoMediaBridge.update {
                it.copy(
                    title = nextContext.title,
                    artist = nextContext.artist,
                    positionMs = 0L,
                    durationMs = 0L
                )
            }

            // Opened before navigating, so the 20 s deadline covers the load of the next item.
            startTransition("NEXT")

            Log.d(
                "MelneMexMedia",
                "SYSTEM_NEXT_NATIVE_EXECUTE videoId=${nextContext.videoId} queueIndex=${MelneMexPlaybackQueue.index()} queueSize=${MelneMexPlaybackQueue.size()}"
            )
            MelneMexPlaybackDiagnostics.record(
                "NEXT_LOAD_REQUEST",
                "mediaId=${nextContext.videoId} generation=$playbackGeneration"
            )
            navigateVideoFastOrFallback(
                videoId = nextContext.videoId,
                fallbackUri = nextContext.videoUrl,
                expectedGeneration = playbackGeneration
            )
            return
        }

        startTransition("NEXT")
        Log.d(
            "MelneMexMedia",
            "SYSTEM_NEXT_WEB_FALLBACK_EXECUTE"
        )
        mediaSession.nextTrack()
    }

    /**
     * One load attempt as logged: origin, media, generation and operation, with the URI already
     * reduced by diagnosticNavigationUri.
     */
    internal data class DiagnosticLoadAttemptContext(
        val attemptId: Long,
        val origin: String,
        val mediaId: String,
        val generation: Long,
        val operationId: Long,
        val redactedUri: String
    )

    /**
     * A direct load and the identity it serves; deadlines compare their operation id with the
     * active one.
     */
    internal data class DirectLoadOperation(
        val id: Long,
        val identity: MelneMexPlaybackGeneration
    )

    /**
     * The media id and generation a MediaSession was bound to on video ready.
     */
    internal data class MediaSessionBinding(
        val mediaId: String,
        val generation: Long
    )
}
