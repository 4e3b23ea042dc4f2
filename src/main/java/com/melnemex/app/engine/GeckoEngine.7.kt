package com.melnemex.app.engine

import android.os.SystemClock
import android.util.Log
import com.melnemex.app.data.ZunoPresenceManager
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import org.mozilla.geckoview.MediaSession
import org.mozilla.geckoview.WebExtension

/**
 * Process-wide playback state. Most checks compare the generation a callback was issued for with
 * `playbackGenerations.current()`, so late events from an earlier load are ignored.
 */
object GeckoEngine {
    private var activeDirectLoadOperation: DirectLoadOperation? = null
    private var activeMediaSession: MediaSession? = null
    /**
     * Each marker holds the generation it applies to, and is compared with `==`. A marker left
     * over from an earlier generation therefore never matches a newer one.
     */
    private var identityObservationUncertain: MelneMexPlaybackGeneration? = null
    private var identityObservationUncertaintyLogged: MelneMexPlaybackGeneration? = null
    private var identityReconciliationInFlight: MelneMexPlaybackGeneration? = null
    private var identityReconciliationRequestId = 0L
    private var naturalEndReconciliationFailed: MelneMexPlaybackGeneration? = null
    private var naturalEndReconciliationPending: MelneMexPlaybackGeneration? = null
    private val playbackGenerations = MelneMexPlaybackGenerationCoordinator()
    /**
     * Keys are compared by reference, so two distinct `MediaSession` objects always get separate
     * bindings, even if they compare equal.
     */
    private val mediaSessionBindings = IdentityHashMap<MediaSession, MediaSessionBinding>()
    private val navigationLoadCoordinator = MelneMexNavigationLoadCoordinator()
    private val autoNextGuard = MelneMexAutoNextGuard()
    private val playbackCoordinator = MelneMexPlaybackCoordinator()
    private val autoPlayState = MelneMexAutoPlayState()
    private val recoveryBudget = MelneMexRecoveryBudget(1)

    internal fun onAdblockExtensionInstalled(adblockReady: Ref.BooleanRef, startedAt: Long, runtimeReady: Ref.BooleanRef, uiIntegrationReady: Ref.BooleanRef, extension: WebExtension?) {
        // Set before the shared readiness check so that check sees this extension as ready. Time
        // is measured with the monotonic clock, so wall-clock changes do not affect it.
        adblockReady.element = true
        val elapsedMs = SystemClock.elapsedRealtime() - startedAt
        Log.d("MelneMexMedia", "ADBLOCK_EXTENSION_INSTALLED")
        Log.d("MelneMexStartup", "ADBLOCK_READY_MS value=$elapsedMs")
        getRuntimeCheckExtensionsReady(runtimeReady, adblockReady, uiIntegrationReady, startedAt)
    }

    /**
     * Only logs. The ready flag stays false, so this extension never counts as ready.
     */
    internal fun onAdblockExtensionError(throwable: Throwable) {
        Log.e("MelneMexMedia", "ADBLOCK_EXTENSION_ERROR", throwable)
        Log.e("MelneMexStartup", "ADBLOCK_READY_ERROR", throwable)
    }

    internal fun onUiIntegrationExtensionInstalled(uiIntegrationReady: Ref.BooleanRef, startedAt: Long, runtimeReady: Ref.BooleanRef, adblockReady: Ref.BooleanRef, extension: WebExtension?) {
        // The delegate is registered before the flag is set, so UI messages have a handler once
        // readiness is reported. A null extension is logged but still counts as ready.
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

    internal fun onVideoReady(videoId: String): VideoReadyDisposition {
        val expectedGeneration = playbackGenerations.current()
        if (expectedGeneration == null) return VideoReadyDisposition.EXTERNAL
        val expectedMediaState = GeckoMediaBridge.state
        val disposition = MelneMexVideoReadyPolicy.classify(expectedGeneration.mediaId, expectedMediaState.mediaId, expectedMediaState.transitioning, videoId)
        if (disposition == VideoReadyDisposition.STALE) {
            MelneMexPlaybackDiagnostics.record("STALE_VIDEO_READY_IGNORED", "mediaId=${videoId.trim()} activeMediaId=${expectedGeneration.mediaId} activeGeneration=${expectedGeneration.id}")
            return disposition
        }
        if (disposition == VideoReadyDisposition.EXTERNAL) return disposition
        // A ready report after the load has ended is treated as stale, so it cannot revive a
        // terminal failure.
        if (expectedMediaState.ended) {
            MelneMexPlaybackDiagnostics.record("STALE_VIDEO_READY_IGNORED", "mediaId=${videoId.trim()} activeMediaId=${expectedGeneration.mediaId} activeGeneration=${expectedGeneration.id} reason=TERMINAL_LOAD_FAILURE")
            return VideoReadyDisposition.STALE
        }

        val isCurrent = GeckoMediaBridge.markVideoReady(expectedGeneration)
        if (isCurrent) {
            val currentMediaState = GeckoMediaBridge.state
            val mediaSession = activeMediaSession
            val shouldBindMediaSession = MelneMexMediaSessionBindingPolicy.shouldBindOnVideoReady(expectedGeneration.mediaId, expectedGeneration.id, videoId, currentMediaState.transitioning, mediaSession != null)
            if (shouldBindMediaSession && mediaSession != null) {
                val currentBinding = mediaSessionBindings[mediaSession]
                // The existing binding is kept when the media id and generation both match, so
                // CALLBACK_BOUND is recorded once per generation.
                if ((currentBinding?.mediaId == expectedGeneration.mediaId) && (currentBinding.generation == expectedGeneration.id)) {
                    // The session is already bound to this generation.
                } else {
                    mediaSessionBindings[mediaSession] = MediaSessionBinding(expectedGeneration.mediaId, expectedGeneration.id)
                    MelneMexPlaybackDiagnostics.record("CALLBACK_BOUND", "mediaId=${expectedGeneration.mediaId} generation=${expectedGeneration.id} session=${System.identityHashCode(mediaSession)} source=video_ready")
                }
                val shouldRequestPendingPlayback = MelneMexMediaSessionBindingPolicy.shouldRequestPendingAutoPlay(bindingMediaId = expectedGeneration.mediaId, bindingGeneration = expectedGeneration.id, currentMediaId = videoId, transitioning = currentMediaState.transitioning, hasBinding = true)
                // Re-checked after any rebinding, so pending autoplay is only requested on a
                // session bound to this generation.
                if (shouldRequestPendingPlayback && isCurrentBinding(mediaSession)) {
                    requestPendingAutoPlay(mediaSession)
                }
            }
            MelneMexPlaybackDiagnostics.record("VIDEO_READY", "mediaId=${expectedGeneration.mediaId} generation=${expectedGeneration.id}")
        }
        return VideoReadyDisposition.CURRENT
    }

    internal fun onProviderContentUnavailable(videoId: String, reason: String, source: String): Boolean {
        // A fresh generation object is taken once, so every step below uses the same id and media
        // id.
        val expected = playbackGenerations.current()
            ?.let { MelneMexPlaybackGeneration(it.id, it.mediaId) } ?: return false
        if (expected.mediaId != videoId || GeckoMediaBridge.state.ended) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_CONTENT_UNAVAILABLE_IGNORED",
                "mediaId=$videoId generation=${expected.id} activeMediaId=${expected.mediaId}",
            )
            return false
        }
        // Stopped before the terminal state is staged, so the watchdog cannot act on a load that
        // has already failed.
        stopCompletionWatchdog("content_unavailable")
        val coordinatorStaged = playbackCoordinator.onLoadFailed(expected)
        val continuationStaged = MelneMexPlaybackContinuation.markTerminal(expected.mediaId, expected.id)
        // If neither the coordinator nor the continuation staged a terminal state, this failure
        // was already handled. Returning here keeps duplicate reports from repeating the teardown
        // below.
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

    internal fun onRejectedVideoReady(videoId: String): VideoReadyDisposition {
        val expectedGeneration = playbackGenerations.current() ?: return VideoReadyDisposition.EXTERNAL
        val expectedMediaState = GeckoMediaBridge.state
        val disposition = MelneMexVideoReadyPolicy.classify(
            expectedMediaId = expectedGeneration.mediaId,
            currentMediaId = expectedMediaState.mediaId,
            transitioning = expectedMediaState.transitioning,
            reportedMediaId = videoId,
        )
        if (disposition == VideoReadyDisposition.EXTERNAL) {
            // Only an EXTERNAL classification is uncertain. Clearing the logged marker lets the
            // new uncertainty be reported again.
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

    private fun reconcileObservedIdentity(identity: MelneMexPlaybackGeneration, source: String) {
        if (naturalEndReconciliationFailed == identity) {
            MelneMexPlaybackDiagnostics.record(
                "MEDIA_IDENTITY_RECONCILIATION_IGNORED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=natural_end_reconciliation_closed",
            )
            return
        }
        // Only one reconciliation per identity at a time. Repeated discrepancies while a request
        // is pending do nothing.
        if (identityReconciliationInFlight == identity) return
        val current = playbackGenerations.current()
        if (current == null || current.id != identity.id || current.mediaId != identity.mediaId) return

        identityReconciliationInFlight = identity
        // Every request gets a new id. A response whose id is no longer the latest returns early
        // and leaves `identityReconciliationInFlight` to the newer request.
        val requestId = ++identityReconciliationRequestId
        MelneMexPlaybackDiagnostics.record(
            "MEDIA_IDENTITY_RECONCILIATION_REQUESTED",
            "mediaId=${identity.mediaId} generation=${identity.id} source=$source",
        )
        val requested = MelneMexUiBridge.requestMediaReconciliation(identity, { result ->
            // A newer request supersedes this response.
            if (requestId != identityReconciliationRequestId) return@requestMediaReconciliation
            identityReconciliationInFlight = null
            val currentAfterResponse = playbackGenerations.current()
            if (currentAfterResponse == null || currentAfterResponse.id != identity.id || currentAfterResponse.mediaId != identity.mediaId) {
                MelneMexPlaybackDiagnostics.record(
                    "MEDIA_IDENTITY_RECONCILIATION_IGNORED",
                    "mediaId=${identity.mediaId} generation=${identity.id} reason=stale_operation",
                )
                return@requestMediaReconciliation
            }
            // Re-checked after the response, because a natural-end failure can close this identity
            // while the request is pending.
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
                    GeckoMediaBridge.updateForIdentity(
                        identity = identity,
                        source = "MEDIA_IDENTITY_RECONCILIATION_MATCH",
                    ) { state ->
                        state.copy(
                            isPlaying = !result.paused,
                            positionMs = result.positionMs,
                            durationMs = result.durationMs.takeIf { it > 0L } ?: state.durationMs,
                        )
                    }
                    MelneMexPlaybackDiagnostics.record(
                        "MEDIA_IDENTITY_RECONCILIATION_MATCH",
                        "mediaId=${identity.mediaId} generation=${identity.id} source=${result.observationSource}",
                    )
                }
                // A different non-blank id from the page confirms a mismatch. A null or blank id
                // falls to the inconclusive branch and never triggers recovery.
                !observedVideoId.isNullOrBlank() -> {
                    if (identityObservationUncertain == identity) {
                        identityObservationUncertain = null
                        identityObservationUncertaintyLogged = null
                    }
                    MelneMexPlaybackDiagnostics.record(
                        "MEDIA_IDENTITY_MISMATCH_CONFIRMED",
                        "expectedMediaId=${identity.mediaId} observedUrlVideoId=$observedVideoId generation=${identity.id} source=${result.observationSource}",
                    )
                    // Recovery is skipped while natural-end handling is pending or has failed, so
                    // a reload cannot restart an episode that is ending.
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
        // `false` means no response will arrive. Clearing the in-flight marker lets a later
        // discrepancy retry. Uncertainty is kept while a seek is pending for this identity.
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

    private fun recoverAuthorizedIdentityOnce(identity: MelneMexPlaybackGeneration) {
        if (naturalEndReconciliationFailed == identity) {
            MelneMexPlaybackDiagnostics.record(
                "MEDIA_IDENTITY_RECOVERY_SKIPPED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=terminal_episode",
            )
            return
        }
        val current = playbackGenerations.current()
        // The reload target comes from the playback context, trimmed. A blank value skips
        // recovery.
        val unitedContextId = MelneMexPlaybackContext.current?.videoUrl?.trim().orEmpty()
        if (
            current == null ||
            current.id != identity.id ||
            current.mediaId != identity.mediaId ||
            unitedContextId.isBlank()
        ) {
            MelneMexPlaybackDiagnostics.record(
                "MEDIA_IDENTITY_RECOVERY_SKIPPED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=authorized_uri_unavailable",
            )
            return
        }
        val navigationStatus = navigationLoadCoordinator.status()
        // A full navigation load for the same identity will replace the page anyway, so a second
        // reload is not started.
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
        // Checked last, so skips for other reasons do not use up this identity's budget.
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
        val diagnosticsOperationId = operationId
        // For example, generation 42 gives "native-episode-42-identity-recovery".
        val episodeId = "native-episode-${identity.id}-identity-recovery"
        // Set before the episode begins and the reload starts, so events from the reload are
        // tagged with this operation and episode.
        MelneMexUiBridge.setDiagnosticPlaybackContext(
            operationId = diagnosticsOperationId,
            identity = identity,
            episodeId = episodeId,
        )
        MelneMexUiBridge.beginMediaEpisode(episodeId)
        // Reloads the authorized URI within the existing generation instead of registering a new
        // playback request.
        loadVideo(
            uri = unitedContextId,
            registerPlaybackRequest = false,
            expectedGeneration = identity.id,
            diagnosticOperationId = operationId,
            loadOrigin = "RECOVERY",
        )
    }
}
