/*
 * Handles GeckoView media-session callbacks for the playback engine, checking each one against the
 * session-to-generation binding kept in GeckoEngine so that callbacks from an outdated session are
 * only recorded as stale. Activation binds or adopts a session, applies any pending resume seek
 * and marks playback as requested. Deactivation and stop choose between advancing after a natural
 * end, keeping a paused or playing session, and tearing playback down. Play, metadata and position
 * callbacks write into GeckoMediaBridge state through updateForIdentity, which takes a generation
 * identity and a copy-based transform, and observed progress can confirm that playback started.
 * All state lives in GeckoEngine, GeckoMediaBridge and the other shared objects these callbacks
 * read and change.
 */
package com.melnemex.app.engine

import android.os.SystemClock
import android.util.Log
import com.melnemex.app.BuildConfig
import com.melnemex.app.data.ZunoPresenceManager
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaSession

/**
 * Holds no fields of its own; every decision reads or changes state owned by GeckoEngine,
 * GeckoMediaBridge and the other objects it calls.
 */
class MediaSessionDelegate : MediaSession.Delegate {

    /**
     * Resolves a binding for this session, adopting an unbound one only under the condition below,
     * and returns as stale when there is no binding or it is not current. Example: the current
     * generation is id 7 for media "a", and the bridge state holds mediaId "a", generation 7 and
     * requestedPlayWhenReady true; the session is then bound as ("a", 7) and becomes the active
     * session.
     */
    override fun onActivated(session: GeckoSession, mediaSession: MediaSession) {
        // This record captures the engine's view before anything changes, including whether the UI
        // port is connected.
        MelneMexPlaybackDiagnostics.record(
            "MEDIA_SESSION_ACTIVATION_OBSERVED",
            "session=${System.identityHashCode(mediaSession)} " +
                "activeMediaId=${GeckoEngine.playbackGenerations.current()?.mediaId.orEmpty()} " +
                "activeGeneration=${GeckoEngine.playbackGenerations.current()?.id ?: 0L} " +
                "portConnected=${MelneMexUiBridge.isConnected}"
        )
        // The bridge state is read once so that every field in this record comes from the same
        // snapshot.
        val activationMediaState = GeckoMediaBridge.state
        MelneMexPlaybackDiagnostics.record(
            "MEDIA_SESSION_ACTIVATION_STATE",
            "session=${System.identityHashCode(mediaSession)} " +
                "mediaId=${activationMediaState.mediaId} " +
                "generation=${activationMediaState.generation} " +
                "requestedPlayWhenReady=${activationMediaState.requestedPlayWhenReady} " +
                "actualIsPlaying=${activationMediaState.playing} " +
                "transitioning=${activationMediaState.transitioning}"
        )
        Log.d(TAG, "MEDIA_SESSION_ACTIVATED")

        var binding = GeckoEngine.currentBinding(mediaSession)
        if (binding == null) {
            // An unbound session is adopted only when the bridge state matches the
            // current playback generation.
            val adoptable = GeckoEngine.playbackGenerations.current()
                ?.takeIf { generation ->
                    val snapshot = GeckoMediaBridge.state
                    // The final alternative lets a session be adopted while neither transitioning
                    // nor requested, but only when no other session is active.
                    snapshot.mediaId == generation.mediaId &&
                        snapshot.generation == generation.id &&
                        (
                            snapshot.transitioning ||
                                snapshot.requestedPlayWhenReady ||
                                GeckoEngine.activeMediaSession == null
                            )
                }
            if (adoptable != null) {
                binding = GeckoEngine.MediaSessionBinding(adoptable.mediaId, adoptable.id)
                // Storing the binding here is what lets the isCurrentBinding check below, and
                // every later callback, recognise this session.
                GeckoEngine.mediaSessionBindings[mediaSession] = binding
                MelneMexPlaybackDiagnostics.record(
                    "CALLBACK_BOUND",
                    "mediaId=${adoptable.mediaId} generation=${adoptable.id} " +
                        "session=${System.identityHashCode(mediaSession)} source=activation"
                )
            }
        }
        val generation = binding?.generation
            ?: GeckoEngine.playbackRequestGeneration.get()
        val mediaId = binding?.mediaId
            ?: GeckoEngine.activePlaybackMediaId
        // Even a freshly adopted binding is checked again; a session that fails either test
        // changes no engine state.
        if (binding == null || !GeckoEngine.isCurrentBinding(mediaSession)) {
            GeckoEngine.recordStaleCallback("ACTIVATION", mediaSession)
            return
        }

        // From here on this session is the active one; deactivation later compares against this
        // reference by identity, not by equality.
        GeckoEngine.activeMediaSession = mediaSession
        GeckoMediaBridge.onMediaSessionActivated(mediaSession)
        // A pending resume position is applied once, then cleared.
        val resumeMs = GeckoEngine.pendingResumePositionMs
        GeckoEngine.pendingResumePositionMs = 0L
        if (resumeMs > 0L) {
            // seekTo takes seconds as a Double, so a pending 90_500 ms becomes 90.5; the field was
            // already zeroed above, so a second activation cannot seek again.
            mediaSession.seekTo(resumeMs / 1000.0, false)
        }
        // Deactivation compares this stored generation with playbackRequestGeneration to decide
        // whether the session has been superseded.
        GeckoEngine.activeMediaSessionGeneration = generation

        Log.d(
            TAG,
            "MEDIA_SESSION_ACTIVATED_ASSOCIATED " +
                "session=${System.identityHashCode(mediaSession)} " +
                "generation=$generation " +
                "mediaId=${mediaId ?: ""}",
        )

        // The transform marks playback as requested for this generation; "ACTIVATION" is the
        // stale-event label passed with the update.
        GeckoMediaBridge.updateForIdentity(
            MelneMexPlaybackGeneration(generation, mediaId.orEmpty()),
            staleEvent = "ACTIVATION",
        ) { it.copy(requestedPlayWhenReady = true) }
        // Auto-play is requested only after the session is active and the requested flag has been
        // set.
        GeckoEngine.requestPendingAutoPlay(mediaSession)
    }

    /**
     * Returns early for a non-current binding. For the active session whose stored generation is
     * not older than the latest request, it tries in order: a transition check, a natural-end
     * advance, keeping a paused session, keeping a playing session, and finally teardown. Any
     * other case only clears the active session when it is this one. Example: request generation 5
     * against session generation 4 counts as stale and is ignored.
     */
    override fun onDeactivated(session: GeckoSession, mediaSession: MediaSession) {
        MelneMexPlaybackDiagnostics.record(
            "MEDIA_SESSION_DEACTIVATION_OBSERVED",
            "session=${System.identityHashCode(mediaSession)} " +
                "activeMediaId=${GeckoEngine.playbackGenerations.current()?.mediaId.orEmpty()} " +
                "activeGeneration=${GeckoEngine.playbackGenerations.current()?.id ?: 0L} " +
                "portConnected=${MelneMexUiBridge.isConnected}"
        )
        val deactivationMediaState = GeckoMediaBridge.state
        MelneMexPlaybackDiagnostics.record(
            "MEDIA_SESSION_DEACTIVATION_STATE",
            "session=${System.identityHashCode(mediaSession)} " +
                "mediaId=${deactivationMediaState.mediaId} " +
                "generation=${deactivationMediaState.generation} " +
                "requestedPlayWhenReady=${deactivationMediaState.requestedPlayWhenReady} " +
                "actualIsPlaying=${deactivationMediaState.playing} " +
                "transitioning=${deactivationMediaState.transitioning}"
        )
        Log.d(TAG, "MEDIA_SESSION_DEACTIVATED")

        if (!GeckoEngine.isCurrentBinding(mediaSession)) {
            GeckoEngine.recordStaleCallback("DEACTIVATION", mediaSession)
            return
        }

        val active = GeckoEngine.activeMediaSession
        val requestGeneration = GeckoEngine.playbackRequestGeneration.get()
        val sessionGeneration = GeckoEngine.activeMediaSessionGeneration
        val isActiveSession = active === mediaSession
        // Stale means a newer playback request exists than the one this session was bound under;
        // equal values count as current.
        val isStaleGeneration = requestGeneration > sessionGeneration

        Log.d(
            TAG,
            "MEDIA_SESSION_DEACTIVATED_STATE " +
                "session=${System.identityHashCode(mediaSession)} " +
                "active=${active?.let { System.identityHashCode(it) }} " +
                "requestGeneration=$requestGeneration " +
                "sessionGeneration=$sessionGeneration " +
                "requestedPlayWhenReady=${GeckoMediaBridge.state.requestedPlayWhenReady} " +
                "transitioning=${GeckoMediaBridge.state.transitioning}",
        )

        if (isActiveSession && !isStaleGeneration) {
            val currentState = GeckoMediaBridge.state
            // Returning here changes nothing, so a deactivation during a transition neither
            // advances nor tears down.
            if (currentState.transitioning) {
                MelneMexPlaybackDiagnostics.record(
                    "MEDIA_SESSION_DEACTIVATION_DURING_TRANSITION",
                    "mediaId=${currentState.mediaId} generation=${currentState.generation}"
                )
                return
            }
            // A true result means the completion was handled, and nothing else in this method
            // runs.
            if (
                GeckoEngine.maybeAdvanceAfterNaturalEnd(
                    currentState,
                    mediaSession,
                    trigger = "deactivated",
                    source = MelneMexCompletionSource.DEACTIVATED,
                    completedMediaId = GeckoEngine.currentBinding(mediaSession)?.mediaId,
                    completedGeneration = GeckoEngine.currentBinding(mediaSession)?.generation,
                )
            ) {
                Log.d(
                    TAG,
                    "ZUNO_AUTO_NEXT deactivation_handled sessionAvailable=" +
                        (GeckoEngine.activeMediaSession != null),
                )
                return
            }
            // currentBinding is always true here, because this branch requires isActiveSession.
            if (
                MelneMexPausedSessionPolicy.shouldRetain(
                    requestedPlayWhenReady = currentState.requestedPlayWhenReady,
                    actualPlaying = currentState.playing,
                    transitioning = currentState.transitioning,
                    currentBinding = isActiveSession,
                )
            ) {
                // A retained paused session keeps its identity and generation.
                GeckoEngine.activeMediaSession = mediaSession
                GeckoEngine.activeMediaSessionGeneration = sessionGeneration
                MelneMexPlaybackDiagnostics.record(
                    "MEDIA_SESSION_DEACTIVATED_PAUSED_RETAINED",
                    "mediaId=${currentState.mediaId} generation=${currentState.generation}",
                )
                return
            }
            // A session that is still playing is kept as it is: the wake lock stays held and the
            // bridge is not reset.
            if (currentState.playing) {
                Log.d(
                    TAG,
                    "MEDIA_SESSION_DEACTIVATED_PLAYBACK_RETAINED " +
                        "positionMs=${currentState.positionMs} durationMs=${currentState.durationMs}",
                )
                return
            }
            // Teardown starts here; the wake lock is released using the playback context's video
            // id and the current generation id, not the binding's values.
            MelneMexPlaybackWakeLock.release(
                reason = "media_session_deactivated",
                mediaId = MelneMexPlaybackContext.current?.videoId,
                generation = GeckoEngine.playbackGenerations.current()?.id,
            )
            // The active session is read again and compared by reference rather than reusing
            // isActiveSession.
            if (GeckoEngine.activeMediaSession === mediaSession) {
                GeckoEngine.activeMediaSession = null
                GeckoEngine.activeMediaSessionGeneration = 0L
            }
            if (currentState.transitioning) {
                Log.d(TAG, "MEDIA_SESSION_DEACTIVATED_DURING_TRANSITION")
                return
            }
            // markTerminal receives the current generation, or 0 when there is none. If it
            // refuses, the method returns, but the wake lock has already been released and the
            // active session cleared.
            val terminal = GeckoEngine.playbackGenerations.current()
            if (
                !MelneMexPlaybackContinuation.markTerminal(
                    terminal?.mediaId,
                    terminal?.id ?: 0L,
                )
            ) {
                MelneMexPlaybackDiagnostics.record(
                    "STALE_SERVICE_STOP_IGNORED",
                    "reason=media_session_deactivated " +
                        "activeMediaId=${terminal?.mediaId.orEmpty()} " +
                        "activeGeneration=${terminal?.id ?: 0L}",
                )
                return
            }
            // The transition generation is bumped before authorization is revoked and the bridge
            // is reset.
            GeckoEngine.transitionGeneration++
            Log.d(
                TAG,
                "MEDIA_SESSION_DEACTIVATION_ACCEPTED " +
                    "session=${System.identityHashCode(mediaSession)} " +
                    "generation=$sessionGeneration",
            )
            // An operation id is attached only when the active direct-load operation belongs to
            // the same identity as terminal.
            GeckoEngine.recordAcceptedMediaSessionDeactivationDiagnostic(
                sessionId = System.identityHashCode(mediaSession),
                identity = terminal,
                operationId = GeckoEngine.activeDirectLoadOperation
                    ?.takeIf { it.identity == terminal }
                    ?.id,
                episodeTokenHash = MelneMexUiBridge.diagnosticEpisodeTokenHash(),
            )
            // Order of the last steps: media playback authorization is revoked, the completion
            // watchdog is stopped, and the bridge state is reset last.
            MelneMexUiBridge.setMediaPlaybackAuthorized(false)
            GeckoEngine.stopCompletionWatchdog("media_session_deactivated")
            GeckoMediaBridge.reset(reason = "media_session_deactivation")
        } else {
            // Reached for a session that is not active or whose generation is stale; a stale
            // deactivation of the active session still drops it and zeroes its generation.
            if (isActiveSession) {
                GeckoEngine.activeMediaSession = null
                GeckoEngine.activeMediaSessionGeneration = 0L
            }
            Log.d(
                TAG,
                "MEDIA_SESSION_DEACTIVATION_IGNORED_STALE " +
                    "session=${System.identityHashCode(mediaSession)} " +
                    "requestGeneration=$requestGeneration " +
                    "sessionGeneration=$sessionGeneration",
            )
        }
    }

    /**
     * Logs which of the five masked feature bits are set. Example: features 0x18 sets seekTo and
     * seekForward to true and the other three to false.
     */
    override fun onFeatures(session: GeckoSession, mediaSession: MediaSession, features: Long) {
        if (!GeckoEngine.isCurrentBinding(mediaSession)) {
            GeckoEngine.recordStaleCallback("FEATURES", mediaSession)
            return
        }
        Log.d(
            TAG,
            "MEDIA_FEATURES features=$features " +
                "previous=${features and FEATURE_PREVIOUS_TRACK != 0L} " +
                "next=${features and FEATURE_NEXT_TRACK != 0L} " +
                "seekBackward=${features and FEATURE_SEEK_BACKWARD != 0L} " +
                "seekForward=${features and FEATURE_SEEK_FORWARD != 0L} " +
                "seekTo=${features and FEATURE_SEEK_TO != 0L}",
        )
    }

    /**
     * Passes three gates before acting: the binding is current, it matches the current playback
     * generation exactly, and any non-null queue or context media id equals the active media id.
     */
    override fun onPlay(session: GeckoSession, mediaSession: MediaSession) {
        Log.d(TAG, "MEDIA_PLAY time=${SystemClock.elapsedRealtime()}")

        if (!GeckoEngine.isCurrentBinding(mediaSession)) {
            GeckoEngine.recordStaleCallback("PLAY", mediaSession)
            return
        }

        val binding = GeckoEngine.currentBinding(mediaSession)
        val active = GeckoEngine.playbackGenerations.current()
        // A binding that is current for the session can still belong to a different generation
        // than the one now playing.
        if (binding == null || active == null ||
            binding.mediaId != active.mediaId || binding.generation != active.id) {
            GeckoEngine.recordStaleCallback("PLAY", mediaSession)
            return
        }
        val queueMediaId = MelneMexPlaybackQueue.current()?.videoId
        val contextMediaId = MelneMexPlaybackContext.current?.videoId
        // Example: active media "a" with queue media "b" is ignored even though the binding
        // matches; a null queue or context id does not block.
        if ((queueMediaId != null && queueMediaId != active.mediaId) ||
            (contextMediaId != null && contextMediaId != active.mediaId)
        ) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_PLAY_IDENTITY_IGNORED",
                "mediaId=${binding.mediaId} generation=${binding.generation} " +
                    "queueMediaId=${queueMediaId.orEmpty()} " +
                    "contextMediaId=${contextMediaId.orEmpty()} " +
                    "activeMediaId=${active.mediaId} activeGeneration=${active.id}",
            )
            return
        }

        // The session becomes active before confirmation, so it stays active even when
        // confirmPlaybackStarted returns false.
        GeckoEngine.activeMediaSession = mediaSession

        val generation = MelneMexPlaybackGeneration(binding.generation, binding.mediaId)
        // The reality check begins only when confirmPlaybackStarted returns true.
        if (GeckoEngine.confirmPlaybackStarted(generation, mediaSession, "gecko_play")) {
            GeckoEngine.beginPlaybackRealityCheck(generation)
        }
    }

    override fun onPause(session: GeckoSession, mediaSession: MediaSession) {
        Log.d(TAG, "MEDIA_PAUSE")
        // There is no binding check here; the raw session is handed to GeckoEngine as it is.
        GeckoEngine.handleGeckoPauseObserved(mediaSession)
    }

    /**
     * A stop counts as a natural end only when the duration is known, the position is above 0 and
     * at most 5_000 ms remain.
     */
    override fun onStop(session: GeckoSession, mediaSession: MediaSession) {
        Log.d(TAG, "MEDIA_STOP")

        if (!GeckoEngine.isCurrentBinding(mediaSession)) {
            GeckoEngine.recordStaleCallback("STOP", mediaSession)
            return
        }

        val binding = GeckoEngine.currentBinding(mediaSession)
        val currentState = GeckoMediaBridge.state
        val durationMs = currentState.durationMs
        val positionMs = currentState.positionMs
        // Example: duration 200_000 and position 196_500 leave 3_500, which is a natural end.
        // Duration 0 gives Long.MAX_VALUE, which is never a natural end, and a position past the
        // duration is coerced to 0 remaining.
        val remainingMs = if (durationMs > 0) (durationMs - positionMs).coerceAtLeast(0L) else Long.MAX_VALUE
        val naturalEnd = durationMs > 0 && positionMs > 0 && remainingMs <= 5_000L

        Log.d(
            TAG,
            "AUTO_NEXT_STOP_CHECK positionMs=$positionMs" +
                " durationMs=$durationMs remainingMs=$remainingMs" +
                " naturalEnd=$naturalEnd",
        )
        if (naturalEnd) {
            MelneMexPlaybackDiagnostics.record(
                "GECKO_NATURAL_END",
                "mediaId=${binding?.mediaId.orEmpty()} generation=${binding?.generation ?: 0L} " +
                    "positionMs=$positionMs durationMs=$durationMs",
            )
        }
        if (naturalEnd && !currentState.transitioning) {
            // The advance result is ignored here; terminal evidence from the UI bridge for the
            // bound media id is passed as confirmation.
            GeckoEngine.maybeAdvanceAfterNaturalEnd(
                currentState,
                mediaSession,
                trigger = "stop",
                source = MelneMexCompletionSource.STOP,
                terminalConfirmation = MelneMexUiBridge.hasTerminalMediaEvidence(binding?.mediaId.orEmpty()),
                completedMediaId = binding?.mediaId,
                completedGeneration = binding?.generation,
            )
            // Presence is told that playback stopped only when the coordinator has reached ENDED
            // after the advance attempt.
            if (
                GeckoEngine.playbackCoordinator.snapshot().phase ==
                PlaybackPhase.ENDED
            ) {
                ZunoPresenceManager.playbackStopped()
            }
        } else {
            if (!currentState.transitioning) {
                // A stop that is not a natural end, outside a transition, is reconciled with the
                // current playing flag; without a binding the generation passed is null.
                GeckoEngine.reconcileRejectedStop(
                    binding?.let {
                        MelneMexPlaybackGeneration(
                            it.generation,
                            it.mediaId,
                        )
                    },
                    currentState.playing,
                )
            }
            Log.d(
                TAG,
                "AUTO_NEXT_STOP_IGNORED reason=${if (currentState.transitioning) "TRANSITION_IN_PROGRESS" else "NOT_NATURAL_END"}",
            )
        }
    }

    /**
     * After the binding checks it requests pending auto-play, merges title and artist under the
     * binding's generation, and then loads artwork asynchronously.
     */
    override fun onMetadata(
        session: GeckoSession,
        mediaSession: MediaSession,
        meta: MediaSession.Metadata,
    ) {
        if (!GeckoEngine.isCurrentBinding(mediaSession)) {
            GeckoEngine.recordStaleCallback("METADATA", mediaSession)
            return
        }
        // Returns quietly when no binding can be found, even though the current check passed.
        val binding = GeckoEngine.currentBinding(mediaSession) ?: return
        val generation = MelneMexPlaybackGeneration(binding.generation, binding.mediaId)
        Log.d(TAG, "MEDIA_METADATA time=${SystemClock.elapsedRealtime()} title=${meta.title} artist=${meta.artist}")
        GeckoEngine.requestPendingAutoPlay(mediaSession)
        val metadataApplied = GeckoMediaBridge.updateForIdentity(generation, "METADATA") { state ->
            // Blank or "null" fields keep the previously known values.
            state.copy(
                title = meta.title?.takeIf { it.isNotBlank() } ?: state.title,
                artist = meta.artist?.trim()?.takeIf {
                    // Artist is trimmed before checking, so " null " keeps the old artist; title
                    // is not trimmed, and a blank title keeps the old one.
                    it.isNotBlank() && !it.equals("null", ignoreCase = true)
                } ?: state.artist,
                metadataReady = true,
            )
        }
        // METADATA_APPLIED is recorded only when updateForIdentity reports that the update took
        // effect.
        if (metadataApplied) {
            MelneMexPlaybackDiagnostics.record(
                "METADATA_APPLIED",
                "mediaId=${generation.mediaId} generation=${generation.id}",
            )
        }

        val image = meta.artwork
        if (image == null) {
            // Missing artwork clears any earlier bitmap rather than keeping it.
            GeckoMediaBridge.updateForIdentity(generation, "ARTWORK") { state -> state.copy(artwork = null) }
            return
        }

        // The bitmap arrives later through GeckoResult; the update uses the generation captured
        // now, and on error the state is only logged and left unchanged.
        image.getBitmap(512).accept(
            { bitmap ->
                if (bitmap != null) {
                    Log.d(TAG, "MEDIA_ARTWORK_READY ${bitmap.width}x${bitmap.height}")
                    GeckoMediaBridge.updateForIdentity(generation, "ARTWORK") { state -> state.copy(artwork = bitmap) }
                } else {
                    Log.d(TAG, "MEDIA_ARTWORK_NULL")
                    GeckoMediaBridge.updateForIdentity(generation, "ARTWORK") { state -> state.copy(artwork = null) }
                }
            },
            { throwable ->
                Log.e(TAG, "MEDIA_ARTWORK_ERROR", throwable)
            },
        )
    }

    /**
     * Converts seconds to milliseconds, holds positions while identity is uncertain, updates the
     * bridge, and then resolves seeks, logs, checks for a playback start and feeds the progress
     * tracker.
     */
    override fun onPositionState(
        session: GeckoSession,
        mediaSession: MediaSession,
        state: MediaSession.PositionState,
    ) {
        if (!GeckoEngine.isCurrentBinding(mediaSession)) {
            GeckoEngine.recordStaleCallback("POSITION", mediaSession)
            return
        }
        val binding = GeckoEngine.currentBinding(mediaSession) ?: return
        val generation = MelneMexPlaybackGeneration(binding.generation, binding.mediaId)
        // While this generation is marked uncertain, positions are dropped; the logged marker
        // keeps the diagnostic to one record per generation.
        if (GeckoEngine.identityObservationUncertain == generation) {
            if (GeckoEngine.identityObservationUncertaintyLogged != generation) {
                MelneMexPlaybackDiagnostics.record(
                    "POSITION_HELD_IDENTITY_UNCERTAIN",
                    "mediaId=${generation.mediaId} generation=${generation.id} " +
                        "reason=reconciliation_pending",
                )
                GeckoEngine.identityObservationUncertaintyLogged = generation
            }
            return
        }
        // Example: duration 212.5 s becomes 212_500 ms, and NaN, infinity or a value of 0 or less
        // becomes 0. A negative or non-finite position also becomes 0.
        val durationMs = if (state.duration.isFinite() && state.duration > 0.0) {
            (state.duration * 1_000.0).toLong()
        } else 0L
        val positionMs = if (state.position.isFinite() && state.position >= 0.0) {
            (state.position * 1_000.0).toLong()
        } else 0L
        // The previous position and duration are read before the update, because the logging
        // throttle, the duration-change check and the start check need the old values.
        val previousPositionMs = GeckoMediaBridge.state.positionMs
        val previousDurationMs = GeckoMediaBridge.state.durationMs
        // A zero duration keeps the last known one, and durationReady never reverts to false.
        // Example: with 180_000 stored and position 181_000, the position is clamped to 180_000.
        val applied = GeckoMediaBridge.updateForIdentity(generation, "POSITION") { current ->
            val updatedDurationMs = durationMs.takeIf { it > 0L } ?: current.durationMs
            val updatedDurationReady = current.durationReady || durationMs > 0L
            current.copy(
                durationMs = updatedDurationMs,
                positionMs = positionMs.coerceAtMost(updatedDurationMs.takeIf { it > 0 } ?: Long.MAX_VALUE),
                durationReady = updatedDurationReady,
            )
        }
        if (applied) {
            GeckoMediaBridge.markRealPositionObserved(generation)
            // Both resolvers run every time, because each result is stored before they are
            // combined.
            val autoNextSeekResolved =
                GeckoEngine.autoNextGuard.resolveSeek(generation, positionMs, durationMs)
            val completionSeekResolved =
                GeckoEngine.completionWatchdog.resolveUserAction(generation, positionMs, durationMs)
            if (autoNextSeekResolved || completionSeekResolved) {
                MelneMexPlaybackDiagnostics.record(
                    "SEEK_RESOLVED",
                    "mediaId=${generation.mediaId} generation=${generation.id} " +
                        "positionMs=$positionMs durationMs=$durationMs",
                )
            }
            MelneMexPlaybackDiagnostics.record(
                "POSITION_APPLIED",
                "mediaId=${generation.mediaId} generation=${generation.id} " +
                    "positionMs=$positionMs durationMs=$durationMs",
            )
            val after = GeckoMediaBridge.state
            val significant = durationMs > 0L && durationMs != previousDurationMs
            // Logging is throttled: it happens on the first position, on an advance of at least
            // 1_000 ms, or on a new duration. Example: 10_000 to 10_600 is skipped, and a backward
            // seek never counts as elapsed.
            val elapsedEnough = previousPositionMs == 0L || positionMs - previousPositionMs >= 1_000L
            if (elapsedEnough || significant) {
                MelneMexPlaybackDiagnostics.record(
                    "POSITION_OBSERVED",
                    "mediaId=${generation.mediaId} generation=${generation.id} " +
                        "positionMs=$positionMs durationMs=${after.durationMs} " +
                        "playing=${after.playing} " +
                        "requestedPlayWhenReady=${after.requestedPlayWhenReady} " +
                        "transitioning=${after.transitioning}",
                )
            }
            // Observed progress can confirm that playback has started.
            val afterState = GeckoMediaBridge.state
            // When the observed duration is 0, the bridge's stored duration is passed instead.
            if (
                MelneMexPlaybackStartObservation.qualifies(
                    previousPositionMs = previousPositionMs,
                    observedPositionMs = positionMs,
                    durationMs = durationMs.takeIf { it > 0L } ?: afterState.durationMs,
                    requestedPlayWhenReady = afterState.requestedPlayWhenReady,
                    actualPlaying = afterState.playing,
                    startAuthorized = GeckoEngine.playbackCoordinator
                        .canObserveStart(generation),
                )
            ) {
                GeckoEngine.confirmPlaybackStarted(
                    generation,
                    mediaSession,
                    "position_observed",
                )
            }
            if (applied) {
                // The tracker gets the raw observed duration, which can be 0 even when the bridge
                // holds a known one.
                MelneMexPlaybackProgressTracker.onPositionChanged(positionMs, durationMs)
            }
        }
    }

    override fun onFullscreen(
        session: GeckoSession,
        mediaSession: MediaSession,
        enabled: Boolean,
        meta: MediaSession.ElementMetadata?,
    ) {
        // Fullscreen changes are only logged, and only in debug builds.
        if (BuildConfig.DEBUG) Log.d(TAG, "MEDIA_SESSION_FULLSCREEN enabled=$enabled")
    }

    /**
     * onFeatures tests each mask with a bitwise and against the features value.
     */
    private companion object {
        const val TAG = "MelneMexMedia"

        // MediaSession feature bits
        const val FEATURE_SEEK_TO = 0x8L
        const val FEATURE_SEEK_FORWARD = 0x10L
        const val FEATURE_SEEK_BACKWARD = 0x20L
        const val FEATURE_NEXT_TRACK = 0x80L
        const val FEATURE_PREVIOUS_TRACK = 0x100L
    }
}
