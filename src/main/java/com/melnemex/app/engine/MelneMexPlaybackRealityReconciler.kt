/*
 * Checks, after a play command, whether the media really moved, by asking requestObservation for a
 * sample and judging it against a baseline position. begin stores the identity and baseline, bumps
 * ticket and takes attempt 0. Each callback and scheduled retry carries that ticket and is dropped
 * once any reset, invalidate or new begin has changed it. A paused sample triggers at most one
 * recovery through Effects, and a non-advancing one gets one retry after retryDelayMs. Effects
 * decides currency and confirmation and receives every outcome, and a run ends by clearing
 * observationActive.
 */
package com.melnemex.app.engine

/**
 * requestObservation returns false when it does not take the request, which ends the run at once;
 * schedule is given retryDelayMs and the retry closure.
 */
internal class MelneMexPlaybackRealityReconciler(
    private val requestObservation: (MelneMexPlaybackGeneration, (MelneMexUiBridge.MediaReconciliation?) -> Unit) -> Boolean,
    private val schedule: (Long, () -> Unit) -> Unit,
    private val effects: Effects,
    private val retryDelayMs: Long = 1500L
) {
    interface Effects {
        fun isCurrent(identity: MelneMexPlaybackGeneration): Boolean
        fun playIntentIsCurrent(identity: MelneMexPlaybackGeneration): Boolean
        fun confirmAdvancedObservation(identity: MelneMexPlaybackGeneration): Boolean
        fun resolvePausedObservation(identity: MelneMexPlaybackGeneration)
        fun requestRecovery(identity: MelneMexPlaybackGeneration): Long?
        fun record(event: String, details: String)
    }

    private var identity: MelneMexPlaybackGeneration? = null
    /**
     * Run counter: the value captured by begin must still equal this for a sample or retry to act,
     * so bumping it cancels pending work without touching already scheduled closures.
     */
    private var ticket = 0L
    private var baselinePositionMs = 0L
    private var observationActive = false
    /**
     * Allows one recovery per identity or command; only resetForIdentity and resetForNewCommand
     * clear it, so repeated begin calls for the same identity share the single attempt.
     */
    private var recoveryUsed = false

    fun resetForIdentity(newIdentity: MelneMexPlaybackGeneration) {
        ticket++
        identity = newIdentity
        baselinePositionMs = 0L
        recoveryUsed = false
        observationActive = false
    }

    // A new command for the current identity keeps the identity but invalidates
    // pending samples and restores the single recovery attempt.
    fun resetForNewCommand(commandIdentity: MelneMexPlaybackGeneration) {
        // A different identity gets the full identity reset instead.
        if (identity != commandIdentity) {
            resetForIdentity(commandIdentity)
            return
        }
        ticket++
        baselinePositionMs = 0L
        recoveryUsed = false
        observationActive = false
    }

    /**
     * Cancels any pending sample or retry but keeps identity, baseline and the recovery flag.
     */
    fun invalidate() {
        ticket++
        observationActive = false
    }

    fun begin(identity: MelneMexPlaybackGeneration, baselinePositionMs: Long) {
        if (this.identity != identity) resetForIdentity(identity)
        this.identity = identity
        this.baselinePositionMs = baselinePositionMs
        observationActive = true
        // Pre-increment gives this run a ticket that differs from every earlier one, so samples
        // still in flight from older runs are dropped.
        val currentTicket = ++ticket
        requestSample(identity, currentTicket, attempt = 0)
    }

    private fun requestSample(
        identity: MelneMexPlaybackGeneration,
        expectedTicket: Long,
        attempt: Int
    ) {
        // The callback may arrive later; it first drops results from a stale ticket, another
        // identity or a finished run, then asks Effects whether identity and play intent still
        // hold.
        val accepted = requestObservation(identity) { observed ->
            if (expectedTicket != ticket || this.identity != identity || !observationActive) return@requestObservation
            if (!effects.isCurrent(identity) || !effects.playIntentIsCurrent(identity)) {
                effects.record(
                    "PLAYBACK_REALITY_CHECK_IGNORED",
                    "mediaId=${identity.mediaId} generation=${identity.id} reason=identity_or_intent"
                )
                return@requestObservation
            }
            // A missing result is only recorded; no retry is scheduled.
            if (observed == null) {
                effects.record(
                    "PLAYBACK_REALITY_CHECK_INCONCLUSIVE",
                    "mediaId=${identity.mediaId} generation=${identity.id} reason=no_result attempt=$attempt"
                )
                return@requestObservation
            }
            // A sample counts only if its URL video id equals mediaId, any content id also
            // matches, and playback has not ended.
            val sameIdentity = observed.observedUrlVideoId == identity.mediaId &&
                (observed.observedContentId == null || observed.observedContentId == identity.mediaId) &&
                !observed.ended
            if (!sameIdentity) {
                effects.record(
                    "PLAYBACK_REALITY_CHECK_INCONCLUSIVE",
                    "mediaId=${identity.mediaId} generation=${identity.id} " +
                        "reason=identity_or_terminal observedUrlVideoId=${observed.observedUrlVideoId} " +
                        "observedContentId=${observed.observedContentId} ended=${observed.ended}"
                )
                return@requestObservation
            }

            // Strictly greater: with baseline 1000, position 1200 confirms, while 1000 falls
            // through to the retry logic below.
            if (!observed.paused && observed.positionMs > baselinePositionMs) {
                val accepted = effects.confirmAdvancedObservation(identity)
                effects.record(
                    if (accepted) {
                        "PLAYBACK_REALITY_CONFIRMED"
                    } else {
                        "PLAYBACK_REALITY_INCONCLUSIVE"
                    },
                    "mediaId=${identity.mediaId} generation=${identity.id} positionMs=${observed.positionMs} " +
                        "baselinePositionMs=$baselinePositionMs confirmed=$accepted"
                )
                observationActive = false
                return@requestObservation
            }

            if (observed.paused) {
                effects.resolvePausedObservation(identity)
                if (recoveryUsed) {
                    effects.record(
                        "PLAYBACK_REALITY_RECOVERY_EXHAUSTED",
                        "mediaId=${identity.mediaId} generation=${identity.id} " +
                            "positionMs=${observed.positionMs}"
                    )
                    observationActive = false
                    return@requestObservation
                }
                // Marked used before calling requestRecovery, so a null result still counts as the
                // one attempt.
                recoveryUsed = true
                val commandSeq = effects.requestRecovery(identity)
                if (commandSeq == null) {
                    effects.record(
                        "PLAYBACK_REALITY_RECOVERY_UNAVAILABLE",
                        "mediaId=${identity.mediaId} generation=${identity.id} reason=authorized_bridge"
                    )
                    observationActive = false
                    return@requestObservation
                }
                effects.record(
                    "PLAYBACK_REALITY_RECOVERY",
                    "mediaId=${identity.mediaId} generation=${identity.id} " +
                        "commandSequence=$commandSeq attempt=1"
                )
                // The retry after recovery must beat the paused position, and it keeps the
                // original ticket so any reset in between drops it.
                baselinePositionMs = observed.positionMs
                schedule(retryDelayMs) {
                    requestSample(identity, expectedTicket, attempt + 1)
                }
                return@requestObservation
            }

            // Unpaused but not advancing: one retry from attempt 0; any later attempt, including
            // the one after a recovery, gives up. Example: attempt 0 stalls, attempt 1 stalls, the
            // run ends.
            if (attempt == 0) {
                schedule(retryDelayMs) {
                    requestSample(identity, expectedTicket, attempt + 1)
                }
            } else {
                effects.record(
                    "PLAYBACK_REALITY_CHECK_INCONCLUSIVE",
                    "mediaId=${identity.mediaId} generation=${identity.id} reason=position_not_advancing"
                )
                observationActive = false
            }
        }
        // A refused request ends the run and is recorded; no retry follows.
        if (!accepted) {
            observationActive = false
            effects.record(
                "PLAYBACK_REALITY_CHECK_INCONCLUSIVE",
                "mediaId=${identity.mediaId} generation=${identity.id} reason=unavailable"
            )
        }
    }
}
