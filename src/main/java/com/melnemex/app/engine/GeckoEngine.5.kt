package com.melnemex.app.engine

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.melnemex.app.data.ZunoPresenceManager
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong
import org.mozilla.geckoview.MediaSession

object GeckoEngine {
    internal val autoNextGuard = MelneMexAutoNextGuard()

    internal val playbackGenerations = MelneMexPlaybackGenerationCoordinator()

    private val playbackRealityCheckHandler = Handler(Looper.getMainLooper())

    internal val playbackRequestGeneration = AtomicLong(0L)

    internal val playbackCoordinator = MelneMexPlaybackCoordinator()

    private var coordinatorQueueRevision: Long = 0L

    private val navigationLoadCoordinator = MelneMexNavigationLoadCoordinator()

    private val autoPlayState = MelneMexAutoPlayState()

    private var activeNavigationOperationId: Long = 0L
    private val navigationReconcileHandler = Handler(Looper.getMainLooper())

    @Volatile internal var activePlaybackMediaId: String? = null

    private val stopReconciliationHandler = Handler(Looper.getMainLooper())
    private var stopReconciliationRequestId: Long = 0L

    private var naturalEndReconciliationPending: MelneMexPlaybackGeneration? = null

    private var naturalEndReconciliationFailed: MelneMexPlaybackGeneration? = null
    private var identityReconciliationRequestId: Long = 0L
    private var identityReconciliationInFlight: MelneMexPlaybackGeneration? = null

    internal var activeMediaSession: MediaSession? = null

    internal val mediaSessionBindings = IdentityHashMap<MediaSession, MediaSessionBinding>()

    private var pauseObservationRequestId: Long = 0L

    internal var transitionGeneration: Long = 0L
    private val transitionHandler = Handler(Looper.getMainLooper())

    private var startObservationIdentity: MelneMexPlaybackGeneration? = null
    private var startObservationTimeouts = 0
    internal var activeDirectLoadOperation: DirectLoadOperation? = null
    /**
     * Allows one recovery per identity. The budget is reset each time beginPlaybackRequest creates
     * an identity.
     */
    private val recoveryBudget = MelneMexRecoveryBudget(maxRecoveriesPerIdentity = 1)
    internal var identityObservationUncertain: MelneMexPlaybackGeneration? = null
    internal var identityObservationUncertaintyLogged: MelneMexPlaybackGeneration? = null

    /**
     * Closes a generation whose natural-end reconciliation failed. Bumping
     * identityReconciliationRequestId first makes any identity reconciliation already posted for
     * it find a stale id and drop out.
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
        // Neither the coordinator nor the continuation accepted the close, so this generation was
        // already closed or superseded. Returning here keeps the teardown below from stopping the
        // playback that replaced it.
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
     * Every request id is bumped and every handler cleared before the new generation exists, so
     * delayed callbacks from the previous identity cannot act on it. A null or blank mediaId only
     * advances playbackRequestGeneration: no identity, binding or coordinator state is created.
     */
    private fun beginPlaybackRequest(
        reason: String,
        mediaId: String? = MelneMexPlaybackContext.current?.videoId,
    ): Long {
        invalidatePauseObservation(reason = "new_identity")
        activeDirectLoadOperation = null
        transitionGeneration += 1L
        transitionHandler.removeCallbacksAndMessages(null)
        stopReconciliationRequestId += 1L
        stopReconciliationHandler.removeCallbacksAndMessages(null)
        naturalEndReconciliationPending = null
        naturalEndReconciliationFailed = null
        identityReconciliationRequestId += 1L
        identityReconciliationInFlight = null
        if (activeNavigationOperationId != 0L) {
            navigationLoadCoordinator.cancel(activeNavigationOperationId)
            navigationReconcileHandler.removeCallbacksAndMessages(null)
        }
        // Whitespace-only ids trim to empty and take the same path as null.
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
            // The coordinator's id replaces the value from incrementAndGet, and set() keeps both
            // counters equal. For example, if the counter gave 5 but begin() returns 9, the
            // request is generation 9.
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
                mediaId = id,
                generation = generation,
            )
            identityObservationUncertain = null
            identityObservationUncertaintyLogged = null
            playbackRealityReconciler.resetForIdentity(identity)
            playbackRealityCheckHandler.removeCallbacksAndMessages(null)
            // The episode key follows the generation, for example generation 9 gives
            // "native-episode-9".
            MelneMexUiBridge.beginMediaEpisode("native-episode-$generation")
            playbackCoordinator.onLoadRequested(identity, coordinatorQueueRevision)
            GeckoMediaBridge.beginIdentity(
                generation = identity,
                title = playbackContext?.title,
                artist = playbackContext?.artist,
                artworkUri = null,
            )
            autoPlayState.begin(identity)
            recoveryBudget.resetFor(identity)
            startObservationIdentity = identity
            startObservationTimeouts = 0
            // Dropping the old session's binding makes isCurrentBinding return false for its
            // callbacks until a binding for the new identity is stored.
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
     * Both mediaId and generation must match the active generation. A missing binding or no active
     * generation counts as not current.
     */
    internal fun isCurrentBinding(mediaSession: MediaSession): Boolean {
        val binding = currentBinding(mediaSession) ?: return false
        val active = playbackGenerations.current() ?: return false
        return binding.mediaId == active.mediaId && binding.generation == active.id
    }

    internal fun recordStaleCallback(
        callbackName: String,
        mediaSession: MediaSession,
    ) {
        val binding = mediaSessionBindings[mediaSession]
        val active = playbackGenerations.current()
        // A missing binding or active generation is logged as an empty id and generation 0.
        MelneMexPlaybackDiagnostics.record(
            "STALE_${callbackName}_IGNORED",
            "mediaId=${binding?.mediaId ?: ""} generation=${binding?.generation ?: 0L} activeMediaId=${active?.mediaId ?: ""} activeGeneration=${active?.id ?: 0L}",
        )
    }

    private fun startTransition(
        direction: String,
        expectedIdentity: MelneMexPlaybackGeneration? = null,
        directLoadOperationId: Long? = null,
        allowRecovery: Boolean = true,
    ) {
        // The captured value lets the deadline callback tell whether a later transition or
        // playback request has bumped transitionGeneration since.
        transitionGeneration += 1L
        val generation = transitionGeneration
        // Falls back to the active generation and may still be null, in which case no navigation
        // operation is matched below.
        val identity = expectedIdentity ?: playbackGenerations.current()
        GeckoMediaBridge.update { current ->
            current.copy(
                isTransitioning = true,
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
        // 120_000. Keep the 20_000 here, in the log text and in postDelayed equal.
        val deadline = SystemClock.elapsedRealtime() + 20_000L
        MelneMexPlaybackDiagnostics.record(
            "TRANSITION_DEADLINE_SCHEDULED",
            "operationId=$operationId directLoadOperationId=${directLoadOperationId ?: 0L} " +
                "mediaId=${identity?.mediaId ?: ""} generation=${identity?.id ?: 0L} " +
                "transitionGeneration=$generation kind=transition allowRecovery=$allowRecovery " +
                "deadlineMonotonicMs=$deadline delayMs=20000",
        )
        // The callback runs on the main looper. beginPlaybackRequest removes it along with every
        // other pending transition message.
        transitionHandler.postDelayed(
            {
                onTransitionDeadline(
                    operationId = operationId,
                    directLoadOperationId = directLoadOperationId,
                    expectedIdentity = identity,
                    transitionGeneration = generation,
                    allowRecovery = allowRecovery,
                )
            },
            20_000,
        )
    }

}
