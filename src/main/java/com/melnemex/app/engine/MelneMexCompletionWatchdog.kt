/*
 * Decides from periodic observe samples whether playback has really reached the end of a media
 * item. All state is keyed by media id and generation: observe resets on a mismatch, and markSeek
 * and resolveUserAction refuse a mismatch. A sample within endpointToleranceMs of the duration
 * opens a candidate. The candidate is confirmed only after terminalHoldMs at the endpoint, and
 * only once some sample has brought terminal evidence and some sample a real position. User
 * actions and seeks suppress all decisions until resolveUserAction sees the position land near the
 * seek target.
 */
package com.melnemex.app.engine

import kotlin.math.abs

class MelneMexCompletionWatchdog(
    private val endpointToleranceMs: Long = 100L,
    private val terminalHoldMs: Long = 1_000L
) {
    private var mediaId: String? = null
    private var generation = 0L
    /**
     * Holds the nowMs of the first endpoint sample of the current candidate, or null when there is
     * none.
     */
    private var endpointSinceMs: Long? = null
    private var userActionSuppressed = false
    private var seekTargetPositionMs: Long? = null
    /**
     * This flag and the next are OR-ed over every sample of one candidate, so the two kinds of
     * evidence may arrive on different samples.
     */
    private var candidateTerminalEvidence = false
    private var candidateRealPositionObserved = false

    fun markUserAction() {
        // The seek target is cleared here, so resolveUserAction returns false until a later
        // markSeek. Only reset, or an identity change seen by observe, lifts this suppression
        // otherwise.
        userActionSuppressed = true
        seekTargetPositionMs = null
        endpointSinceMs = null
        candidateTerminalEvidence = false
        candidateRealPositionObserved = false
    }

    fun markObservedStop() {
        endpointSinceMs = null
        candidateTerminalEvidence = false
        candidateRealPositionObserved = false
    }

    fun markSeek(
        identity: MelneMexPlaybackGeneration,
        targetPositionMs: Long
    ): Boolean {
        if (mediaId != identity.mediaId || generation != identity.id) return false
        userActionSuppressed = true
        // A negative target is clamped to 0.
        seekTargetPositionMs = targetPositionMs.coerceAtLeast(0L)
        endpointSinceMs = null
        return true
    }

    fun reset(newMediaId: String? = null, newGeneration: Long = 0L) {
        mediaId = newMediaId
        generation = newGeneration
        endpointSinceMs = null
        userActionSuppressed = false
        seekTargetPositionMs = null
        candidateTerminalEvidence = false
        candidateRealPositionObserved = false
    }

    fun resolveUserAction(
        identity: MelneMexPlaybackGeneration,
        observedPositionMs: Long,
        durationMs: Long
    ): Boolean {
        if (
            mediaId != identity.mediaId ||
            generation != identity.id ||
            durationMs <= 0L ||
            observedPositionMs < 0L ||
            observedPositionMs > durationMs
        ) {
            return false
        }
        val target = seekTargetPositionMs ?: return false
        // The tolerance is 1% of the duration, kept between 1.5 s and 5 s. For 60_000 ms that
        // gives 1_500. For 200_000 ms it gives 2_000. For 1_000_000 ms it gives 5_000.
        val tolerance = maxOf(1_500L, (durationMs / 100L).coerceAtMost(5_000L))
        if (abs(observedPositionMs - target) > tolerance) return false
        userActionSuppressed = false
        seekTargetPositionMs = null
        return true
    }

    fun observe(
        observedMediaId: String,
        positionMs: Long,
        durationMs: Long,
        playing: Boolean,
        transitioning: Boolean,
        nowMs: Long,
        playbackGeneration: Long = generation,
        terminalEvidence: Boolean = false,
        realPositionObserved: Boolean = false
    ): CompletionWatchdogDecision {
        // These samples return NONE without touching any state.
        if (observedMediaId.isBlank() || durationMs <= 0L || transitioning) {
            return CompletionWatchdogDecision.NONE
        }
        // The default playbackGeneration equals the stored generation, so callers that omit it
        // reset only on a new media id.
        if (mediaId != observedMediaId || generation != playbackGeneration) {
            reset(observedMediaId, playbackGeneration)
        }
        if (userActionSuppressed) return CompletionWatchdogDecision.NONE

        // The position is clamped into [0, duration]. For duration 180_000 and position 179_950,
        // remaining is 50, which is within the default tolerance of 100.
        val remainingMs = durationMs - positionMs.coerceIn(0L, durationMs)
        if (remainingMs > endpointToleranceMs) {
            endpointSinceMs = null
            candidateTerminalEvidence = false
            candidateRealPositionObserved = false
            return CompletionWatchdogDecision.NONE
        }

        val firstSeenMs = endpointSinceMs
        // The first endpoint sample only opens the candidate and never confirms it.
        return if (firstSeenMs == null) {
            endpointSinceMs = nowMs
            candidateTerminalEvidence = terminalEvidence
            candidateRealPositionObserved = realPositionObserved
            CompletionWatchdogDecision.CANDIDATE
        } else {
            candidateTerminalEvidence = candidateTerminalEvidence || terminalEvidence
            candidateRealPositionObserved = candidateRealPositionObserved || realPositionObserved
            if (
                nowMs - firstSeenMs >= terminalHoldMs &&
                candidateTerminalEvidence &&
                candidateRealPositionObserved
            ) {
                endpointSinceMs = null
                candidateTerminalEvidence = false
                candidateRealPositionObserved = false
                CompletionWatchdogDecision.CONFIRMED
            } else {
                // When evidence stays incomplete for more than terminalHoldMs + 2_000 (3_000 ms by
                // default), the candidate is dropped. The next endpoint sample then starts a new
                // one.
                if (nowMs - endpointSinceMs!! > terminalHoldMs + 2_000L) {
                    endpointSinceMs = null
                    candidateTerminalEvidence = false
                    candidateRealPositionObserved = false
                    CompletionWatchdogDecision.NONE
                } else {
                    CompletionWatchdogDecision.CANDIDATE
                }
            }
        }
    }
}
