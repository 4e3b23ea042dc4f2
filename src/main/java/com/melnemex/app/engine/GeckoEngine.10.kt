package com.melnemex.app.engine

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.melnemex.app.BuildConfig
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaSession

/**
 * Process-wide state for the one active GeckoView media session and the playback generation it
 * serves.
 */
object GeckoEngine {
    private var activeMediaSession: MediaSession? = null

    private val playbackGenerations = MelneMexPlaybackGenerationCoordinator()
    private val playbackRealityCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Incremented per pause observation; only the reply to the latest id is applied.
     */
    private var pauseObservationRequestId = 0L

    private val autoNextGuard = MelneMexAutoNextGuard()
    private val playbackCoordinator = MelneMexPlaybackCoordinator()
    private val autoPlayState = MelneMexAutoPlayState()
    private val completionWatchdog = MelneMexCompletionWatchdog()

    /**
     * Generation whose natural end is still being reconciled; null when none is pending.
     */
    private var naturalEndReconciliationPending: MelneMexPlaybackGeneration? = null

    private fun handleGeckoPauseObserved(mediaSession: MediaSession) {
        if (!isCurrentBinding(mediaSession)) {
            recordStaleCallback("PAUSE", mediaSession)
            return
        }
        val binding = currentBinding(mediaSession)
        val current = playbackGenerations.current()
        // The binding passed the first check but must also carry the media id and generation
        // currently tracked, or the callback is treated as stale.
        if (binding == null || current == null || binding.mediaId != current.mediaId ||
            binding.generation != current.id
        ) {
            recordStaleCallback("PAUSE", mediaSession)
            return
        }
        val baseIdentity = MelneMexPlaybackGeneration(binding.generation, binding.mediaId)
        if (!playbackCoordinator.canAcceptPaused(baseIdentity)) return
        // Fast path: when the bridge already confirms paused for this identity, no page query is
        // needed.
        if (GeckoMediaBridge.confirmPlayState(baseIdentity, false, "gecko_pause")) {
            applyConfirmedPause(baseIdentity, false, "gecko_pause_ack")
            return
        }

        // The bridge did not confirm the pause. Capture the command state now, ask the page
        // for its media state, then discard the result if another command arrived meanwhile.
        val state = GeckoMediaBridge.state
        // The request id and command state are captured before the asynchronous query so the
        // callback can tell whether anything changed in between.
        val requestId = ++pauseObservationRequestId
        val expectedCommandSequence = state.commandSequence
        val expectedRequestedPlayWhenReady = state.requestedPlayWhenReady
        MelneMexPlaybackDiagnostics.record(
            "PAUSE_OBSERVATION_REQUESTED",
            "requestId=$requestId mediaId=${baseIdentity.mediaId} generation=${baseIdentity.id} " +
                "commandSequence=$expectedCommandSequence requestedPlayWhenReady=$expectedRequestedPlayWhenReady"
        )
        // When the query cannot be sent, no pause is applied and the result is only recorded as
        // inconclusive.
        if (!MelneMexUiBridge.requestMediaReconciliation(baseIdentity, { reconciliation ->
                if (requestId != pauseObservationRequestId) return@requestMediaReconciliation
                // The playback generation may have moved on while the page was queried, so the
                // reply could describe different media.
                if (playbackGenerations.current() != baseIdentity) return@requestMediaReconciliation
                val afterState = GeckoMediaBridge.state
                // Any command issued or still pending since the request makes the page's reply
                // stale, because the reply may reflect that command rather than the pause being
                // checked.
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
                // A missing response generation or content id is accepted, but the URL video id
                // must match and an ended element never counts as a pause.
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
                // If play was wanted when the request was made, an observed pause contradicts that
                // intent and is reported as an actual pause; otherwise it only confirms the
                // requested paused state.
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
        session.setMediaSessionDelegate(object : MediaSession.Delegate {
            override fun onFeatures(
                session: GeckoSession,
                mediaSession: MediaSession,
                features: Long,
            ) {
                // Most delegate callbacks only log in debug builds; activation is logged in every
                // build.
                if (BuildConfig.DEBUG) {
                    Log.d(
                        "MelneMexMedia",
                        "MEDIA_SESSION_FEATURES_UPDATED seek=${(features and MediaSession.Feature.SEEK_TO) != 0L}"
                    )
                }
            }

            override fun onMetadata(
                session: GeckoSession,
                mediaSession: MediaSession,
                meta: MediaSession.Metadata,
            ) {
                if (BuildConfig.DEBUG) Log.d("MelneMexMedia", "MEDIA_SESSION_METADATA_UPDATED")
            }

            override fun onActivated(session: GeckoSession, mediaSession: MediaSession) {
                activeMediaSession = mediaSession
                GeckoMediaBridge.onMediaSessionActivated(mediaSession)
                Log.d("MelneMexMedia", "MEDIA_SESSION_ACTIVATED")
            }

            override fun onDeactivated(session: GeckoSession, mediaSession: MediaSession) {
                // The instance is compared so that a late deactivation of an older session does
                // not clear a newer active one.
                if (activeMediaSession === mediaSession) activeMediaSession = null
                GeckoMediaBridge.onMediaSessionDeactivated(mediaSession)
                if (BuildConfig.DEBUG) Log.d("MelneMexMedia", "MEDIA_SESSION_DEACTIVATED")
            }

            override fun onPlay(session: GeckoSession, mediaSession: MediaSession) {
                if (BuildConfig.DEBUG) Log.d("MelneMexMedia", "MEDIA_SESSION_PLAY_CALLBACK")
            }

            override fun onPause(session: GeckoSession, mediaSession: MediaSession) {
                if (BuildConfig.DEBUG) Log.d("MelneMexMedia", "MEDIA_SESSION_PAUSE_CALLBACK")
            }

            override fun onStop(session: GeckoSession, mediaSession: MediaSession) {
                if (!isCurrentBinding(mediaSession)) {
                    recordStaleCallback("STOP", mediaSession)
                    return
                }

                // A STOP callback is handled as an observed pause for this MediaSession.
                val continuing = naturalEndReconciliationPending != null && naturalEndReconciliationPending == playbackGenerations.current()
                if (BuildConfig.DEBUG && !continuing) Log.d("MelneMexMedia", "MEDIA_SESSION_STOP_CALLBACK")
                handleGeckoPauseObserved(mediaSession)
            }

            override fun onPositionState(
                session: GeckoSession,
                mediaSession: MediaSession,
                state: MediaSession.PositionState,
            ) {
                if (BuildConfig.DEBUG) {
                    Log.d(
                        "MelneMexMedia",
                        "MEDIA_SESSION_POSITION_UPDATED position=${state.position} duration=${state.duration}"
                    )
                }
            }

            override fun onFullscreen(
                session: GeckoSession,
                mediaSession: MediaSession,
                enabled: Boolean,
                meta: MediaSession.ElementMetadata?,
            ) {
                if (BuildConfig.DEBUG) Log.d("MelneMexMedia", "MEDIA_SESSION_FULLSCREEN enabled=$enabled")
            }
        })
    }

    // Play commands from system controls must pass the coordinator's authorization before dispatch.
    fun playMedia() {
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
        // Play is only considered when the coordinator is tracking the same media id and
        // generation.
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
            // A blank or missing context URL falls back to a watch URL built from the media id.
            val replayUrl = MelneMexPlaybackContext.current?.videoUrl?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "https://www.youtube.com/watch?v=${identity.mediaId}"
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
        if (!coordinator.authorizeResume(identity)) {
            MelneMexPlaybackDiagnostics.record(
                "USER_PLAY_REJECTED",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=COORDINATOR"
            )
            return
        }
        // Pending pause observations and scheduled reality checks are cleared before the new play
        // command so their results cannot override it.
        invalidatePauseObservation("new_play_command")
        getPlaybackRealityReconciler().resetForNewCommand(identity)
        // A null token removes every pending callback and message on this handler.
        playbackRealityCheckHandler.removeCallbacksAndMessages(null)
        // A null result means the bridge rejected the identity; the command is then dropped
        // without dispatch.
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
        // Playback is authorized before dispatch so the page-level start path is allowed to begin
        // playback.
        MelneMexUiBridge.setMediaPlaybackAuthorized(true)
        val sessionActive = mediaSession.isActive
        // An inactive media session falls back to a page-level start, which returns false when it
        // cannot be delivered; reconciliation is scheduled either way.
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
        scheduleControlReconciliation(identity, commandSequence)
    }

    fun pauseMedia() {
        val mediaSession = activeMediaSession
        Log.d("MelneMexMedia", "SYSTEM_PAUSE_REQUEST active=${mediaSession != null}")
        if (mediaSession == null) {
            Log.w("MelneMexMedia", "SYSTEM_PAUSE_DROPPED reason=NO_ACTIVE_MEDIA_SESSION")
            return
        }
        val identity = playbackGenerations.current() ?: return
        // The pause is dropped silently when there is no identity or the bridge rejects it.
        val commandSequence = GeckoMediaBridge.requestPlayIntent(identity, false) ?: return
        // The pause intent is registered first, then any in-flight pause observation is
        // invalidated.
        invalidatePauseObservation("new_pause_command")
        autoPlayState.requestUserPause(identity)
        // A user pause resolves a pending natural-end reconciliation for the current identity.
        if (naturalEndReconciliationPending == identity) {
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
        // The wake lock is released before the pause is sent to the session.
        MelneMexPlaybackWakeLock.releaseForUserPause()
        Log.d("MelneMexMedia", "SYSTEM_PAUSE_EXECUTE")
        mediaSession.pause()
        MelneMexPlaybackDiagnostics.record(
            "PAUSE_COMMAND_SENT",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=$commandSequence"
        )
        // Authorization is revoked only after the pause command has been sent.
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
        // Negative positions are clamped to zero before conversion: 90500 ms becomes 90.5 s and
        // -200 ms becomes 0.0 s.
        val seconds = positionMs.coerceAtLeast(0L) / 1000.0
        Log.d("MelneMexMedia", "SYSTEM_SEEK_REQUEST target=$seconds active=true")
        Log.d("MelneMexMedia", "SYSTEM_SEEK_EXECUTE target=$seconds")
        mediaSession.seekTo(seconds, false)
        val sourceGeneration = autoNextGuard.markUserSeek(identity, positionMs)
        completionWatchdog.markSeek(identity, positionMs)
        MelneMexPlaybackDiagnostics.record(
            "SEEK_REQUESTED",
            "mediaId=${identity.mediaId} generation=${identity.id} targetPositionMs=${positionMs.coerceAtLeast(0L)} " +
                "sequence=${sourceGeneration ?: 0L}"
        )
    }

}
