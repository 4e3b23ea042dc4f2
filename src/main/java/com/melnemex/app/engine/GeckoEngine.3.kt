package com.melnemex.app.engine

import android.os.Handler
import android.os.Looper
import android.util.Log
import org.mozilla.geckoview.MediaSession

object GeckoEngine {
    private const val TAG = "MelneMexMedia"

    internal const val AUTO_NEXT_MIN_ROUTE_ACTIVE_MS = 5_000L
    internal const val WATCHDOG_MIN_ROUTE_ACTIVE_MS = 1_500L
    /**
     * Time the element query has to answer before the stop is decided without it.
     */
    private const val STOP_RECONCILIATION_DELAY_MS = 1_500L
    internal val playbackGenerations = MelneMexPlaybackGenerationCoordinator()
    internal val autoNextGuard = MelneMexAutoNextGuard()
    internal val playbackCoordinator = MelneMexPlaybackCoordinator()
    internal val completionWatchdog = MelneMexCompletionWatchdog()
    private val stopReconciliationHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented for every reconciliation request. Stored as a Long so it does not wrap in
     * practice.
     */
    private var stopReconciliationRequestId = 0L
    private var naturalEndReconciliationPending: MelneMexPlaybackGeneration? = null
    internal var activeMediaSession: MediaSession? = null
    private var lastAutoNextFailureKey: String? = null

    internal fun maybeAdvanceAfterNaturalEnd(
        state: GeckoMediaState,
        mediaSession: MediaSession?,
        trigger: String,
        source: MelneMexCompletionSource = MelneMexCompletionSource.GECKO_ENDED,
        terminalConfirmation: Boolean = false,
        completedMediaId: String? = null,
        completedGeneration: Long? = null
    ): Boolean {
        val queueVideo = MelneMexPlaybackQueue.current()
        val contextVideo = MelneMexPlaybackContext.current
        val videoId = queueVideo?.videoId
        val activeGeneration = playbackGenerations.current()

        // The stale check runs only when the caller names the completed media. Completions from an
        // older generation or a different media id are ignored.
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

        val videoIdsAligned = queueVideo != null &&
            contextVideo != null &&
            queueVideo.videoId == contextVideo.videoId
        val hasNext = MelneMexPlaybackQueue.hasNext()
        val identity = activeGeneration?.let {
            MelneMexPlaybackGeneration(it.id, it.mediaId)
        }

        // A STOP without terminal confirmation never advances on its own. It asks the element for
        // the real state and always returns false. The pending identity is kept for the
        // reconciliation that follows.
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

        if (requiresTerminalEvidence(source) && !terminalConfirmation) {
            MelneMexPlaybackDiagnostics.record(
                "END_DECISION",
                "mediaId=${videoId.orEmpty()} generation=${activeGeneration?.id ?: 0} accepted=false reason=TERMINAL_EVIDENCE_REQUIRED source=$source"
            )
            return false
        }

        // The item ended while play was not requested. It closes as terminal without advancing,
        // even though a next item exists, and returns false even when accepted.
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
            if (activeMediaSession == null && mediaSession == null) {
                val failureKey = "${videoId}:NO_MEDIA_SESSION"
                // The failure key makes this failure log only once per video and reason until a
                // successful advance clears it.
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
            // contextVideo is non-null here because videoIdsAligned required it.
            val decisionVideoId = contextVideo.videoId
            // Watchdog completions need a shorter active route time before auto-next than
            // Gecko-reported ends do. This is 1.5 s versus 5 s.
            val minRouteActiveMs =
                if (source == MelneMexCompletionSource.WATCHDOG) {
                    WATCHDOG_MIN_ROUTE_ACTIVE_MS
                } else {
                    AUTO_NEXT_MIN_ROUTE_ACTIVE_MS
                }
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
            if (!autoNextAllowed) {
                // A rejected end outside a transition leaves the item paused in place, so the UI
                // does not keep showing it as playing.
                if (!state.transitioning) {
                    val activeGeneration = playbackGenerations.current()
                    MelneMexPlaybackContinuation.markPaused(
                        activeGeneration?.mediaId,
                        activeGeneration?.id ?: 0L
                    )
                    GeckoMediaBridge.update { it.copy(playing = false, transitioning = false) }
                }
                return false
            }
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
                authorizationIdentity?.let { closeNaturalEndAsFailure(it, "entitlement_required") }
                return false
            }
            // Order matters. Authorization comes first, then the coordinator must accept an
            // advance, then the guard commits. A rejection at any step leaves the queue where it
            // is.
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
            if (!autoNextGuard.commitAdvance(decisionVideoId)) {
                MelneMexPlaybackDiagnostics.record(
                    "NATURAL_END_TRANSITION_REJECTED",
                    "mediaId=$decisionVideoId generation=${activeGeneration?.id ?: 0} reason=GUARD_COMMIT_REJECTED"
                )
                return false
            }
            MelneMexPlaybackProgressTracker.onPlaybackCompleted()
            // A session already held is never replaced. The passed session is adopted only when
            // none is held.
            if (mediaSession != null && activeMediaSession == null) {
                activeMediaSession = mediaSession
            }
            // The wake lock is held across the switch to the next item.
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
            // Clearing the key lets a later failure for the same video be logged again.
            lastAutoNextFailureKey = null
            MelneMexPlaybackDiagnostics.record(
                "AUTO_NEXT_BEGIN",
                "mediaId=$videoId generation=${activeGeneration?.id ?: 0} source=$trigger queueSize=${MelneMexPlaybackQueue.size()}"
            )
            // When no completion identity was passed, the current queue video and active
            // generation are used.
            nextMedia(
                "auto_$trigger",
                completedMediaId = completedMediaId ?: videoId,
                completedGeneration = completedGeneration ?: activeGeneration?.id
            )
            // This is the only path that returns true, meaning nextMedia was started.
            return true
        }

        // Queue and context disagree on the current video, so neither advancing nor closing as
        // terminal is allowed.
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
        // With no active generation the result is REJECTED and nothing is closed.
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
        // The no-next failure is logged only when real progress was reported. Zero position or
        // duration skips the log but still finishes playback.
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
        // Without an open identity there is nothing to reconcile, so no request or timeout is
        // started.
        if (transitionIdentity == null ||
            !admitOpenPlaybackIdentity(transitionIdentity, "stop_reconciliation")
        ) {
            return
        }
        val stopSource = if (naturalEndReconciliation) {
            "NATURAL_END_STOP"
        } else {
            "STOP_CALLBACK"
        }
        completionWatchdog.markObservedStop()

        // Each call supersedes earlier requests. Only replies and timeouts matching the newest id
        // act.
        val requestId = ++stopReconciliationRequestId
        val episodeTokenHash = MelneMexUiBridge.diagnosticEpisodeTokenHash()
        var naturalEndRequestId: Long? = null
        MelneMexPlaybackDiagnostics.record(
            "STOP_RECONCILIATION_REQUESTED",
            "mediaId=${transitionIdentity.mediaId} generation=${transitionIdentity.id} observedPlaying=$observedPlaying evidence=element_query",
        )
        val requested = MelneMexUiBridge.requestMediaReconciliation(
            transitionIdentity,
            { reconciliation ->
                if (reconciliation.requestId != null && reconciliation.requestId != stopReconciliationRequestId) {
                    return@requestMediaReconciliation
                }
                // Keeps the first request id seen for the natural-end failure reports below.
                if (naturalEndReconciliation && naturalEndRequestId == null) {
                    naturalEndRequestId = reconciliation.requestId
                }
                // Cancels the pending timeout posted below, so an element answer and the timeout
                // never both decide the same stop. It clears every message on this handler, which
                // only this method posts to.
                stopReconciliationHandler.removeCallbacksAndMessages(null)
                when (val outcome = decideRejectedStopReconciliation(reconciliation, playbackCoordinator)) {
                    // For a natural end, an element that is still active means the reported end
                    // came from stale content, so the end closes as a failure. A plain STOP
                    // callback instead resyncs to the route.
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
                    // A natural end is not turned back into playback. Only a plain STOP resumes.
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
                        // Commits at most once per generation. Only the first caller receives
                        // ACCEPTED_TERMINAL, so a late duplicate answer records a no-op instead of
                        // releasing or finishing twice.
                        val result = playbackGenerations.commitTerminalOnce(transitionIdentity.id) {
                            NaturalEndResult.ACCEPTED_TERMINAL
                        }
                        if (result == NaturalEndResult.ACCEPTED_TERMINAL) {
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
        // The element could not be queried. A natural end closes as a failure, and a plain STOP is
        // only logged as inconclusive.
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
            // A newer reconciliation request, or an answer that arrived in time, makes this
            // timeout stale.
            if (stopReconciliationRequestId != requestId) return@postDelayed
            when (
                decideRejectedStopTimeout(
                    naturalEndWatchdogTerminal = naturalEndReconciliation,
                )
            ) {
                StopReconciliationOutcome.CompletionProven -> {
                    // When the natural end falls to the timeout and unconsumed terminal evidence
                    // still exists for this media, the end is treated as ambiguous. It closes as a
                    // failure instead of committing.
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
                        GeckoMediaBridge.update {
                            // Forces position to equal a duration of at least 1 ms, so the stored
                            // state reads as fully played even when the duration was unknown. A
                            // duration of 0 becomes 1/1.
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
                // A plain STOP timeout with any non-completion outcome changes nothing. Only
                // natural ends are closed.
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

}
