/*
 * Holds the playback state of the current generation as one PlaybackCoordinatorSnapshot and
 * replaces it with a new copy on each accepted event. Each event method first compares the
 * caller's generation identity with the snapshot's, so callbacks from a superseded load are
 * ignored and return false or REJECTED. Only onLoadRequested changes that identity, and it starts
 * each generation in LOADING with play requested. The can* queries and shouldDispatchPlay test a
 * transition without changing the snapshot, and the event methods reuse those checks before they
 * write.
 */
package com.melnemex.app.engine

internal class MelneMexPlaybackCoordinator {
    private var snapshot = PlaybackCoordinatorSnapshot()

    /**
     * Accepts the request in any state and returns the new snapshot; transitionRevision and any
     * fields not listed carry over from the previous generation.
     */
    @Synchronized
    fun onLoadRequested(
        identity: MelneMexPlaybackGeneration,
        queueRevision: Long,
    ): PlaybackCoordinatorSnapshot = snapshot.copy(
        identity = identity,
        phase = PlaybackPhase.LOADING,
        queueRevision = queueRevision,
        requestedPlayWhenReady = true,
        actualIsPlaying = false,
        resumePending = false,
    ).also { snapshot = it }

    @Synchronized
    fun onLoadFailed(identity: MelneMexPlaybackGeneration): Boolean {
        // ERROR is in the rejected set, so only the first failure for a generation returns true
        // and a second call returns false.
        if (
                snapshot.identity != identity ||
                snapshot.phase in setOf(
                        PlaybackPhase.IDLE,
                        PlaybackPhase.ENDED,
                        PlaybackPhase.ERROR,
                )
        ) {
            return false
        }
        snapshot = snapshot.copy(
                phase = PlaybackPhase.ERROR,
                requestedPlayWhenReady = false,
                actualIsPlaying = false,
                resumePending = false,
        )
        return true
    }

    /**
     * Worked cases: PAUSED with hasNext=false gives ACCEPTED_TERMINAL; PAUSED with hasNext=true
     * gives REJECTED; BUFFERING with hasNext=true gives ACCEPTED_ADVANCE and moves
     * transitionRevision from 4 to 5; LOADING gives REJECTED whatever hasNext is.
     */
    @Synchronized
    fun acceptNaturalEndResult(
        identity: MelneMexPlaybackGeneration,
        hasNext: Boolean,
    ): NaturalEndResult {
        // Rejecting ENDED means a generation can end only once.
        if (
                snapshot.identity != identity ||
                snapshot.phase == PlaybackPhase.ENDED
        ) {
            return NaturalEndResult.REJECTED
        }
        if (
                !hasNext &&
                snapshot.phase in setOf(
                        PlaybackPhase.PLAYING,
                        PlaybackPhase.BUFFERING,
                        PlaybackPhase.PAUSED,
                )
        ) {
            snapshot = snapshot.copy(
                phase = PlaybackPhase.ENDED,
                requestedPlayWhenReady = false,
                actualIsPlaying = false,
                resumePending = false,
            )
            return NaturalEndResult.ACCEPTED_TERMINAL
        }
        if (
                snapshot.phase !in setOf(
                        PlaybackPhase.PLAYING,
                        PlaybackPhase.BUFFERING,
                )
        ) {
            return NaturalEndResult.REJECTED
        }
        // AWAITING_START with play requested lets canObserveStart and canAcceptStarted accept the
        // start of the next item.
        snapshot = snapshot.copy(
            phase = PlaybackPhase.AWAITING_START,
            transitionRevision = snapshot.transitionRevision + 1L,
            requestedPlayWhenReady = true,
            actualIsPlaying = false,
            resumePending = false,
        )
        return NaturalEndResult.ACCEPTED_ADVANCE
    }

    /**
     * False for ACCEPTED_TERMINAL as well, even though that result has already moved the snapshot
     * to ENDED.
     */
    @Synchronized
    fun acceptNaturalEnd(
        identity: MelneMexPlaybackGeneration,
        hasNext: Boolean,
    ): Boolean = acceptNaturalEndResult(identity, hasNext) ==
            NaturalEndResult.ACCEPTED_ADVANCE

    /**
     * PLAYING counts only while resumePending is set, which authorizeResume or
     * onStartObservationRejected sets.
     */
    @Synchronized
    fun canObserveStart(identity: MelneMexPlaybackGeneration): Boolean =
            snapshot.identity == identity &&
                    snapshot.requestedPlayWhenReady &&
                    !snapshot.actualIsPlaying &&
                    (
                            snapshot.phase in setOf(
                                    PlaybackPhase.LOADING,
                                    PlaybackPhase.AWAITING_START,
                                    PlaybackPhase.PAUSED,
                                    PlaybackPhase.BUFFERING,
                            ) ||
                                    (
                                            snapshot.phase == PlaybackPhase.PLAYING &&
                                                    snapshot.resumePending
                                    )
                            )

    /**
     * A repeated start while already PLAYING with actualIsPlaying set is refused, so onStarted
     * does nothing the second time.
     */
    @Synchronized
    fun canAcceptStarted(identity: MelneMexPlaybackGeneration): Boolean =
            snapshot.identity == identity &&
                    snapshot.requestedPlayWhenReady &&
                    snapshot.phase !in setOf(
                            PlaybackPhase.IDLE,
                            PlaybackPhase.ENDED,
                    ) &&
                    (snapshot.phase != PlaybackPhase.PLAYING || !snapshot.actualIsPlaying)

    @Synchronized
    fun onStarted(identity: MelneMexPlaybackGeneration): Boolean {
        if (!canAcceptStarted(identity)) return false
        snapshot = snapshot.copy(
            phase = PlaybackPhase.PLAYING,
            requestedPlayWhenReady = true,
            actualIsPlaying = true,
            resumePending = false,
        )
        return true
    }

    /**
     * Keeps requestedPlayWhenReady true and sets resumePending, so the play intent survives and a
     * later start can be accepted.
     */
    @Synchronized
    fun onStartObservationRejected(identity: MelneMexPlaybackGeneration): Boolean {
        if (
                snapshot.identity != identity ||
                snapshot.phase != PlaybackPhase.PLAYING ||
                !snapshot.requestedPlayWhenReady
        ) {
            return false
        }
        snapshot = snapshot.copy(
                phase = PlaybackPhase.AWAITING_START,
                actualIsPlaying = false,
                resumePending = true,
        )
        return true
    }

    /**
     * ERROR is not excluded, so pause events are still accepted after a load failure.
     */
    @Synchronized
    fun canAcceptPaused(identity: MelneMexPlaybackGeneration): Boolean =
            snapshot.identity == identity &&
                    snapshot.phase !in setOf(
                            PlaybackPhase.IDLE,
                            PlaybackPhase.ENDED,
                    )

    /**
     * Clears requestedPlayWhenReady, which records that play is no longer wanted.
     */
    @Synchronized
    fun onPaused(identity: MelneMexPlaybackGeneration): Boolean {
        if (!canAcceptPaused(identity)) return false
        snapshot = snapshot.copy(
                phase = PlaybackPhase.PAUSED,
                requestedPlayWhenReady = false,
                actualIsPlaying = false,
                resumePending = false,
        )
        return true
    }

    /**
     * Unlike onPaused, keeps requestedPlayWhenReady, so a pause seen on the player does not cancel
     * a requested play.
     */
    @Synchronized
    fun onObservedPaused(identity: MelneMexPlaybackGeneration): Boolean {
        if (!canAcceptPaused(identity)) return false
        snapshot = snapshot.copy(
                phase = PlaybackPhase.PAUSED,
                actualIsPlaying = false,
                resumePending = false,
        )
        return true
    }

    /**
     * Leaves phase unchanged and only marks a resume as wanted and pending.
     */
    @Synchronized
    fun authorizeResume(identity: MelneMexPlaybackGeneration): Boolean {
        if (
                snapshot.identity != identity ||
                snapshot.phase in setOf(
                        PlaybackPhase.ENDED,
                        PlaybackPhase.IDLE,
                        PlaybackPhase.ERROR,
                )
        ) {
            return false
        }
        snapshot = snapshot.copy(
                requestedPlayWhenReady = true,
                actualIsPlaying = false,
                resumePending = true,
        )
        return true
    }

    /**
     * The observed flags default to the snapshot's own values. Play is dispatched unless play is
     * requested, already playing and no command is pending: (true, true, false) gives false, and
     * the same flags with commandPending=true give true.
     */
    @Synchronized
    fun shouldDispatchPlay(
        identity: MelneMexPlaybackGeneration,
        commandPending: Boolean,
        observedRequestedPlayWhenReady: Boolean = snapshot.requestedPlayWhenReady,
        observedActualIsPlaying: Boolean = snapshot.actualIsPlaying,
    ): Boolean {
        if (
                snapshot.identity != identity ||
                snapshot.phase in setOf(
                        PlaybackPhase.ENDED,
                        PlaybackPhase.IDLE,
                        PlaybackPhase.ERROR,
                )
        ) {
            return false
        }
        if (observedRequestedPlayWhenReady && observedActualIsPlaying && !commandPending) return false
        return true
    }

    /**
     * Applied without an identity or phase check.
     */
    @Synchronized
    fun onQueueRevisionCommitted(revision: Long) {
        snapshot = snapshot.copy(queueRevision = revision)
    }

    @Synchronized
    fun snapshot(): PlaybackCoordinatorSnapshot = snapshot
}
