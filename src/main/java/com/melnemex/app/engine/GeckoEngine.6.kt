package com.melnemex.app.engine

import android.content.Context
import android.os.SystemClock
import android.util.Log
import kotlin.jvm.internal.Ref
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.MediaSession

object GeckoEngine {
    private var runtime: GeckoRuntime? = null

    internal val playbackGenerations = MelneMexPlaybackGenerationCoordinator()
    private val navigationLoadCoordinator = MelneMexNavigationLoadCoordinator()

    private val autoPlayState = MelneMexAutoPlayState()

    private val recoveryBudget = MelneMexRecoveryBudget(1)

    private var transitionGeneration: Long = 0L
    private var lastLoadRequestGeneration: Long = 0L

    private var activeDirectLoadOperation: DirectLoadOperation? = null
    internal var activeMediaSession: MediaSession? = null
    private var startObservationIdentity: MelneMexPlaybackGeneration? = null
    private var startObservationTimeouts: Int = 0

/**
 * Runs when a transition deadline expires and settles it. Checks run in this order: stale
 * transition, stale identity, stale direct load, user pause, already playing, ready-but-silent
 * reconcile, one recovery reload, then a terminal stop. Each branch returns, so at most one
 * outcome is recorded per deadline.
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
    // transitionGeneration is bumped by completeTransition and by the recovery reload. A deadline
    // that carries an older value belongs to a transition that already ended and must not touch
    // the current one.
    if (scheduledTransitionGeneration != transitionGeneration) {
        Log.d(
            "MelneMexMedia",
            "MEDIA_TRANSITION_TIMEOUT_IGNORED generation=$scheduledTransitionGeneration"
        )
        return
    }

    val current = playbackGenerations.current()
    // A deadline bound to a playback generation is void once another generation becomes current. A
    // null generation skips this check.
    if (generation != null && current != generation) {
        MelneMexPlaybackDiagnostics.record(
            "DIRECT_LOAD_TIMEOUT_IGNORED",
            "operationId=${directLoadOperationId ?: 0L} reason=STALE_IDENTITY " +
                "mediaId=${generation.mediaId} generation=${generation.id}"
        )
        return
    }
    // Only the direct load that scheduled this deadline may be timed out. Once that load is
    // cleared or replaced, its deadline is dropped.
    if (directLoadOperationId != null && activeDirectLoadOperation?.id != directLoadOperationId) {
        MelneMexPlaybackDiagnostics.record(
            "DIRECT_LOAD_TIMEOUT_IGNORED",
            "operationId=$directLoadOperationId reason=STALE_OPERATION"
        )
        return
    }

    val state = GeckoMediaBridge.state
    if (state.transitioning) {
        // The user no longer wants playback, so the deadline ends as a pause rather than a
        // failure.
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

        // Playback started without the completion path running. The transition is committed here
        // instead of being treated as a timeout.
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
        // The session counts only while it is still the current binding. A session left over from
        // an earlier load does not count.
        val sessionExists = liveSession?.let { isCurrentBinding(it) } == true
        if (state.videoReady && sessionExists) {
            val readyGeneration = deadlinePlayback?.let {
                MelneMexPlaybackGeneration(it.id, it.mediaId)
            }
            if (readyGeneration != null && state.requestedPlayWhenReady) {
                requestPendingAutoPlay(liveSession!!)
                val action = MelneMexTransitionTimeoutPolicy.action(
                    requestedPlayWhenReady = state.requestedPlayWhenReady,
                    videoReady = state.videoReady,
                    sessionExists = sessionExists,
                    reconciliationAlreadyUsed = startObservationIdentity != readyGeneration ||
                        startObservationTimeouts >= 1
                )
                if (action == MelneMexTransitionTimeoutAction.RECONCILE_ONCE) {
                    // If requestReconciliation refuses, no play is sent. The rest of the branch
                    // still runs, and the window is still marked as used.
                    if (autoPlayState.requestReconciliation(readyGeneration)) {
                        // An active session is told to play directly. Otherwise the UI bridge is
                        // asked, and its false result means no play request was made at all.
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
                                    "portConnected=${MelneMexUiBridge.isConnected()}"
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
                    // A follow-up deadline needs an operation to tie it to. With neither a direct
                    // load nor a matching navigation, none is scheduled.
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

            // allowRecovery is false for the reload issued below, so a second timeout on the same
            // generation ends playback instead of retrying.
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
            MelneMexPlaybackContinuation.markTerminal(readyGeneration?.mediaId, readyGeneration?.id ?: 0L)
            MelneMexPlaybackDiagnostics.record(
                "PLAYBACK_START_TIMEOUT",
                "mediaId=${readyGeneration?.mediaId.orEmpty()} generation=${readyGeneration?.id ?: 0L} " +
                    "reason=play_not_confirmed"
            )
            return
        }

        // recoveryBudget holds 1, so each generation gets one reload. The reload passes
        // allowRecovery = false, which means its own deadline cannot start another.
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
            // Incrementing here voids every deadline still scheduled under the previous transition
            // generation before the recovery transition begins.
            transitionGeneration += 1L
            startTransition("RECOVERY")
            // Cleared before the reload, which reuses deadlinePlayback.id as its generation id.
            lastLoadRequestGeneration = 0
            // Keeps the pending auto-play intent for this identity so the reloaded page resumes
            // playing.
            autoPlayState.preserveForReload(
                MelneMexPlaybackGeneration(deadlinePlayback.id, deadlinePlayback.mediaId)
            )
            loadVideo(
                url = session.videoUrl,
                allowRecovery = false,
                generationId = deadlinePlayback.id,
                reason = "RECOVERY"
            )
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
        // Without a bound generation, the current one is stopped instead.
        val timeoutIdentity = generation ?: playbackGenerations.current()?.let {
            MelneMexPlaybackGeneration(it.id, it.mediaId)
        }
        if (timeoutIdentity != null) {
            activeDirectLoadOperation = null
            finishTerminalPlayback("transition_timeout", timeoutIdentity)
        } else {
            // Nothing is active, so only the transition flag is cleared, and terminal is recorded
            // with no media id and generation 0.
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
 * Ends the transition on the normal path. The early return makes repeated calls harmless. Bumping
 * transitionGeneration makes the pending deadline ignore itself when it fires.
 */
private fun completeTransition() {
    val current = GeckoMediaBridge.state
    if (!current.transitioning) return

    transitionGeneration += 1
    GeckoMediaBridge.update {
        it.copy(transitioning = false)
    }
    Log.d("MelneMexMedia", "MEDIA_TRANSITION_COMPLETED")
    val activeIdentity = playbackGenerations.current()
    // A direct load that belongs to a different identity stays active. Only the one matching the
    // current generation is finished here.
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
     * Returns the single shared runtime and creates it on the first call. The progress tracker is
     * initialised on every call, including when the runtime is reused.
     */
    fun getRuntime(context: Context): GeckoRuntime {
        MelneMexPlaybackProgressTracker.initialize(context)
        runtime?.let {
            Log.d("MelneMexStartup", "RUNTIME_REUSED")
            return it
        }

        val runtimeStart = SystemClock.elapsedRealtime()
        Log.d("MelneMexStartup", "RUNTIME_CREATE_START")
        // The application context is used so the runtime, which outlives this call, does not keep
        // the caller's context alive.
        val newRuntime = GeckoRuntime.create(context.applicationContext)
        Log.d(
            "MelneMexStartup",
            "RUNTIME_CREATE_MS value=${SystemClock.elapsedRealtime() - runtimeStart}"
        )
        // The runtime is stored before the extensions finish installing. Later calls therefore get
        // it back at once, even while installation is still pending.
        runtime = newRuntime

        val extensionsStart = SystemClock.elapsedRealtime()
        // Mutable boolean holders are needed because the local function and the completion lambdas
        // all write to the same flags.
        val extensionsReportedReady = Ref.BooleanRef()
        val uiIntegrationReady = Ref.BooleanRef()
        val contentFilterReady = Ref.BooleanRef()
        // Logs the startup time once, after both built-in extensions have been installed.
        fun checkExtensionsReady() {
            if (!extensionsReportedReady.element && uiIntegrationReady.element && contentFilterReady.element) {
                extensionsReportedReady.element = true
                Log.d(
                    "MelneMexStartup",
                    "EXTENSIONS_READY_MS value=${SystemClock.elapsedRealtime() - extensionsStart}"
                )
            }
        }
        // The two installs complete independently and in either order. Failures are ignored, so if
        // either install fails the ready time is never logged.
        newRuntime.webExtensionController
            .ensureBuiltIn(
                "resource://android/assets/adblock/",
                "contentfilter@melnemex.local"
            )
            .accept({
                contentFilterReady.element = true
                checkExtensionsReady()
            }, {})

        newRuntime.webExtensionController
            .ensureBuiltIn(
                "resource://android/assets/uiintegration/",
                "uiintegration@melnemex.local"
            )
            .accept({
                uiIntegrationReady.element = true
                checkExtensionsReady()
            }, {})

        return newRuntime
    }
}
