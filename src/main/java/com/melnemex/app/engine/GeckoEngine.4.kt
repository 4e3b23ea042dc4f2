package com.melnemex.app.engine

import android.os.Handler
import android.os.Looper
import kotlin.jvm.internal.Ref
import org.mozilla.geckoview.MediaSession

object GeckoEngine {
    internal var activeMediaSession: MediaSession? = null
        private set
    private val playbackGenerations = MelneMexPlaybackGenerationCoordinator()
    /**
     * Every callback on this handler is removed at once with a null token, so it should only carry
     * stop-reconciliation deadlines. Anything else posted here would be cancelled along with them.
     */
    private val stopReconciliationHandler = Handler(Looper.getMainLooper())
    /**
     * This holds the one generation whose natural end is waiting for reconciliation. A reply or
     * deadline for any other generation cannot resolve it.
     */
    private var naturalEndReconciliationPending: MelneMexPlaybackGeneration? = null
    /**
     * admitOpenPlaybackIdentity rejects only the generation stored here. Every other generation,
     * and any generation when this is null, is admitted.
     */
    private var naturalEndReconciliationFailed: MelneMexPlaybackGeneration? = null
    /**
     * This counter is bumped in resolveRejectedNaturalEnd. That makes any reply or deadline still
     * carrying the old value stale.
     */
    private var stopReconciliationRequestId = 0L
    private val playbackCoordinator = MelneMexPlaybackCoordinator()
    private val autoPlayState = MelneMexAutoPlayState()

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
        // The id captured when the request was issued is compared with the current counter. A
        // mismatch means the episode was resolved or superseded after this request was sent.
        val staleRequest = engineRequestId != stopReconciliationRequestId
        // This is the id reported back through recordRequestId. It stays "unknown" when nothing
        // was reported.
        val requestId = requestIdHolder.element?.toString() ?: "unknown"
        val staleIdentity = latest?.id != generation.id || latest.mediaId != generation.mediaId
        // The pending slot no longer holds this generation, so its natural end was already
        // resolved or closed. This reply arrived late.
        val episodeClosed = naturalEnd && naturalEndReconciliationPending != generation
        val observedIdentityMismatch = result?.let {
            // A null observedUrlVideoId counts as a mismatch. A null observedContentId does not.
            it.observedUrlVideoId != generation.mediaId ||
                it.observedContentId?.let { observed -> observed != generation.mediaId } == true
        } == true
        val observedContentIdMismatch = result != null && result.observedContentId != null &&
            result.observedContentId != generation.mediaId
        // Terminal evidence can override a URL video id mismatch, but never a content id mismatch.
        // It also needs a natural end, an ended element and evidence from the UI bridge.
        val terminalBindingEvidence = naturalEnd &&
            result != null &&
            result.ended &&
            !observedContentIdMismatch &&
            MelneMexUiBridge.hasTerminalMediaEvidence(generation.mediaId)
        // These branches must keep the same order as reason below and as the checks further down.
        // Otherwise the logged validation disagrees with what actually happened.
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
        // A stale reply returns before cancelling callbacks, because a newer request's deadline
        // may be pending on the handler.
        if (staleRequest) return
        // The current request owns the episode; cancel its pending deadline.
        stopReconciliationHandler.removeCallbacksAndMessages(null)
        // Stale identity and closed episodes change no playback state. The deadline has already
        // been cancelled by this point.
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
        // With no result, a natural end is closed as a failure. Any other request is only logged
        // as inconclusive.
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
        // Accepted terminal evidence skips updateForIdentity, so the observed position is not
        // written to the bridge state before advancing.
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
            // The episode is resolved before advancing. That clears the pending slot and makes
            // later replies for this request stale before the next item can start.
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
        // result is non-null here because of the null check above. This value is the one captured
        // by the update lambda.
        val observed = result
        // A non-positive observed duration keeps the current one. For example, an observed 0 with
        // a current 180000 stays 180000.
        if (!GeckoMediaBridge.updateForIdentity(generation, "STOP_RECONCILIATION_RESULT") { current ->
                current.copy(
                    playWhenReady = !observed.paused,
                    durationMs = if (observed.durationMs > 0L) observed.durationMs else current.durationMs,
                    currentPositionMs = observed.positionMs,
                )
            }) {
            // A false return means the bridge no longer holds this generation. It is handled like
            // the other inconclusive outcomes.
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
        GeckoMediaBridge.markRealPositionObserved(generation)
        MelneMexPlaybackDiagnostics.record(
            "STOP_RECONCILIATION_OBSERVED",
            "mediaId=${generation.mediaId} generation=${generation.id} ended=${observed.ended} paused=${observed.paused} positionMs=${observed.positionMs}",
        )
        // ended is checked before paused, so an ended element that also reports paused counts as
        // completion, not as a pause.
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
                    // Only a natural-end request has a pending episode to resolve. An ended
                    // observation still advances for any request.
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
                // No play is requested here, so the pause is treated as user intent. Continuation,
                // the watchdog and the wake lock are all released for it.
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

    private fun reportStopDeadline(
        requestId: Long,
        naturalEnd: Boolean,
        generation: MelneMexPlaybackGeneration,
        requestIdHolder: Ref.ObjectRef<Long?>,
        origin: String,
        episodeTokenHash: String,
    ) {
        // A deadline from a superseded request is ignored. Resolving an episode bumps the counter,
        // so its deadline also lands here.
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
        // The response token is hashed like the expected one, so the two can be compared in the
        // log without exposing either token.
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
        val queueItems = MelneMexPlaybackQueue.getItems()
        val queueIndex = MelneMexPlaybackQueue.index()
        val queueCurrentMediaId = MelneMexPlaybackQueue.current()?.videoId ?: "unknown"
        val playbackContextMediaId = MelneMexPlaybackContext.current?.videoId ?: "unknown"
        val hasNext = MelneMexPlaybackQueue.hasNext()
        // The destination is the item after the current index, and only when a next item exists.
        // For example, index 2 gives item 3, and getOrNull yields "unknown" if it is out of range.
        val destinationMediaId = if (hasNext) {
            queueItems.getOrNull(queueIndex + 1)?.videoId ?: "unknown"
        } else {
            "unknown"
        }
        // The key combines request, generation and reason, so repeating the same decision logs a
        // single snapshot.
        MelneMexPlaybackDiagnostics.recordOnce(
            key = "stop-terminal-queue|$requestId|${identity.id}|$reason",
            name = "STOP_RECONCILIATION_QUEUE_SNAPSHOT",
            detail = "requestId=$requestId origin=$origin expectedMediaId=${identity.mediaId} " +
                "generation=${identity.id} episodeTokenHash=$episodeTokenHash " +
                "queueCurrentMediaId=$queueCurrentMediaId playbackContextMediaId=$playbackContextMediaId " +
                "queueIndex=$queueIndex hasNext=$hasNext destinationMediaId=$destinationMediaId " +
                "reason=$reason",
        )
    }

    private fun resolveRejectedNaturalEnd(
        identity: MelneMexPlaybackGeneration,
        reason: String,
    ): Boolean {
        // Only the pending generation resolves. The false return lets callers skip closing an
        // episode that was already resolved.
        if (naturalEndReconciliationPending != identity) return false
        naturalEndReconciliationPending = null
        // The counter is bumped before callbacks are removed. Replies already in flight for this
        // request are then rejected as stale.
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
        // This check runs before the snapshot, so an identity that is not pending records nothing.
        if (naturalEndReconciliationPending != identity) return
        recordStopReconciliationQueueSnapshot(identity, requestId, origin, episodeTokenHash, reason)
        // Resolving succeeds only once per pending episode, so closeNaturalEndAsFailure runs at
        // most once for it.
        if (resolveRejectedNaturalEnd(identity, reason)) {
            closeNaturalEndAsFailure(identity, reason)
        }
    }

}
