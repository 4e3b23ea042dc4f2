package com.melnemex.app.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.melnemex.app.data.ZunoPlaybackAnalytics
import com.melnemex.app.data.ZunoPresenceManager
import com.melnemex.app.data.ZunoRecommendationItem
import org.mozilla.geckoview.MediaSession

object GeckoEngine {
    internal var activeMediaSession: MediaSession? = null
    internal val playbackGenerations = MelneMexPlaybackGenerationCoordinator()
    internal val playbackCoordinator = MelneMexPlaybackCoordinator()
    private var presenceContext: Context? = null
    private val autoPlayState = MelneMexAutoPlayState()
    private val completionWatchdogHandler = Handler(Looper.getMainLooper())
    internal val completionWatchdog = MelneMexCompletionWatchdog()
    private var completionWatchdogGeneration = 0L
    private var lastRecommendationRefillKey: String? = null
    private var lastWatchdogDecisionDiagnosticKey: String? = null

    /**
     * Each tick runs only while three things still hold: its watchdog generation, its playback
     * generation and its media id. A failed check returns without rescheduling, so a stale loop
     * ends itself. Every other path schedules the next tick.
     */
    private fun runCompletionWatchdog(watchdogGeneration: Long, expectedMediaId: String, expectedPlaybackGeneration: Long) {
        // A newer watchdog run has superseded this tick.
        if (watchdogGeneration != completionWatchdogGeneration) return
        val playbackGen = playbackGenerations.current()
        if (playbackGen == null || playbackGen.id != expectedPlaybackGeneration) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_WATCHDOG_IGNORED",
                "generation=$expectedPlaybackGeneration activeGeneration=${playbackGen?.id ?: 0L} " +
                    "activeMediaId=${playbackGen?.mediaId.orEmpty()}"
            )
            return
        }
        val state = GeckoMediaBridge.state
        // While transitioning, or while the duration is still unknown (zero or less), the watchdog
        // waits and skips observe() rather than judging completion.
        if (state.transitioning) return scheduleCompletionWatchdogTick(watchdogGeneration, expectedMediaId, expectedPlaybackGeneration)
        if (state.durationMs <= 0L) return scheduleCompletionWatchdogTick(watchdogGeneration, expectedMediaId, expectedPlaybackGeneration)
        val currentPositionMs = GeckoMediaBridge.estimatedPositionMs
        val currentMediaId = MelneMexPlaybackContext.current?.videoId.orEmpty()
        // The context media id must match both the id this loop started for and the active
        // generation's id.
        if (currentMediaId != expectedMediaId || currentMediaId != playbackGen.mediaId) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_WATCHDOG_IGNORED",
                "generation=$expectedPlaybackGeneration mediaId=$currentMediaId activeMediaId=${playbackGen.mediaId}"
            )
            return
        }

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

        // These are read again after observe() and go only into the diagnostic key and log.
        val realPositionConfirmed = GeckoMediaBridge.hasRecentRealPosition()
        val terminalCallbackSeen = MelneMexUiBridge.hasTerminalMediaEvidence(currentMediaId)
        // Position is left out of the key on purpose. END_DECISION is logged only when the
        // decision, a flag or the duration changes, not on every tick.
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
                confirmWatchdogCompletion(currentPositionMs, state.durationMs)
            }
            CompletionWatchdogDecision.CANDIDATE -> {
                MelneMexPlaybackDiagnostics.record("WATCHDOG_END_CANDIDATE", "mediaId=$currentMediaId positionMs=$currentPositionMs durationMs=${state.durationMs}")
            }
            else -> Unit
        }

        // Refills are requested only while playing.
        if (state.playing) requestRecommendationRefillIfNeeded(currentMediaId, expectedPlaybackGeneration)
        scheduleCompletionWatchdogTick(watchdogGeneration, expectedMediaId, expectedPlaybackGeneration)
    }

    fun stopCompletionWatchdog(reason: String) {
        // Bumping the generation makes any tick already queued or running return at its first
        // check.
        completionWatchdogGeneration += 1L
        // Passing null removes every pending callback and message on this handler, not just
        // watchdog ticks.
        completionWatchdogHandler.removeCallbacksAndMessages(null)
        // Cleared so the first decision of the next run is always logged.
        lastWatchdogDecisionDiagnosticKey = null
        MelneMexPlaybackDiagnostics.record("WATCHDOG_STOPPED", "reason=$reason")
    }


    private fun requestRecommendationRefillIfNeeded(mediaId: String, playbackGeneration: Long) {
        // Counts the items after the current one, e.g. size 10 at index 4 leaves 5, which triggers
        // a refill; at index 3 it leaves 6, which does not.
        val remaining = MelneMexPlaybackQueue.size() - MelneMexPlaybackQueue.index() - 1
        if (remaining > 5) return
        // The key includes index and size, so a new request goes out once the queue grows or
        // advances. It is stored only when the request is accepted, so a rejected request retries
        // on the next tick.
        val key = "$mediaId:$playbackGeneration:${MelneMexPlaybackQueue.index()}:${MelneMexPlaybackQueue.size()}"
        if (key == lastRecommendationRefillKey) return
        if (MelneMexUiBridge.requestMoreRecommendations(mediaId)) {
            lastRecommendationRefillKey = key
            MelneMexPlaybackDiagnostics.record(
                "RECOMMENDATION_REFILL_REQUESTED",
                "mediaId=$mediaId generation=$playbackGeneration remaining=$remaining"
            )
        }
    }

    /**
     * With a null loadFailureIdentity this is a service stop. Otherwise the failure must match the
     * active generation or it is ignored.
     */
    private fun finishTerminalPlayback(
        reason: String,
        loadFailureIdentity: MelneMexPlaybackGeneration? = null
    ) {
        invalidatePauseObservation("terminal")
        val activeGeneration = playbackGenerations.current()
        // With no active generation this becomes id 0 and an empty media id.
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

        // The coordinator is consulted only for load failures. A service stop counts as accepted
        // only if the continuation closes.
        val coordinatorAccepted = loadFailureIdentity?.let(playbackCoordinator::onLoadFailed) ?: false
        val confirmedMediaId = activeGeneration?.mediaId
        val continuationClosed = MelneMexPlaybackContinuation.markTerminal(
            confirmedMediaId,
            activeGeneration?.id ?: 0L
        )
        // Teardown proceeds if either the continuation or the coordinator closed playback.
        if (!continuationClosed && !coordinatorAccepted) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_SERVICE_STOP_IGNORED",
                "reason=$reason activeMediaId=${activeGeneration?.mediaId.orEmpty()} " +
                    "activeGeneration=${activeGeneration?.id ?: 0L}"
            )
            return
        }

        autoPlayState.cancelForTerminal(observedIdentity)
        GeckoMediaBridge.markTerminal(observedIdentity)
        // Authorization, wake lock, progress and presence are released here only for load
        // failures.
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

    private fun confirmWatchdogCompletion(positionMs: Long, durationMs: Long) {
        val activeMediaId = MelneMexPlaybackContext.current?.videoId.orEmpty()
        // Without an active generation nothing is advanced.
        val generation = playbackGenerations.current() ?: return
        MelneMexPlaybackDiagnostics.record("WATCHDOG_END_CONFIRMED", "mediaId=$activeMediaId positionMs=$positionMs durationMs=$durationMs")
        // Playback is reported as stopped at the watchdog's own position and duration, not the
        // bridge's latest values.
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

    private fun recordAutoNextEvent(eventType: String, videoId: String?, source: String, hasNext: Boolean) {
        // Nothing is recorded until a presence context is set.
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

    internal fun acceptRecommendations(
        currentVideoId: String,
        recommendations: List<ZunoRecommendationItem>
    ): Int {
        val activeTrack = MelneMexPlaybackContext.current
        // Recommendations for anything other than the current track are dropped and return 0.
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
        // This may be less than planned.size; only the items the queue actually appended are
        // counted.
        return appended
    }

}
