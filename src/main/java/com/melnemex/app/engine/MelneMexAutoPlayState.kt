/*
 * Tracks, under a lock, whether play was requested for one playback generation and how far that
 * request has got. begin installs a new identity and arms a PENDING request. Every other mutator
 * returns false or the unchanged snapshot when the identity differs, so calls from an older
 * generation cannot move the state. PENDING moves to SENT, then to RECONCILIATION_SENT, and ends
 * in CONFIRMED or CANCELLED.
 */
package com.melnemex.app.engine

internal class MelneMexAutoPlayState {
    private var current = AutoPlaySnapshot()

    @Synchronized
    fun begin(identity: MelneMexPlaybackGeneration): AutoPlaySnapshot = current.copy(
        identity = identity,
        requested = true,
        phase = AutoPlayPhase.PENDING
    ).also { current = it }

    /**
     * For the same identity, a reload puts a live request back to PENDING so requestPending can
     * send it again, and marks an unrequested one CANCELLED. Any other identity gets the current
     * snapshot back untouched.
     */
    @Synchronized
    fun preserveForReload(identity: MelneMexPlaybackGeneration): AutoPlaySnapshot =
        if (current.identity != identity) current else current.copy(
            phase = if (current.requested) AutoPlayPhase.PENDING else AutoPlayPhase.CANCELLED
        ).also { current = it }

    @Synchronized
    fun requestUserPlay(identity: MelneMexPlaybackGeneration): Boolean = if (current.identity != identity) false else {
        current = current.copy(requested = true, phase = AutoPlayPhase.SENT)
        true
    }

    @Synchronized
    fun requestUserPause(identity: MelneMexPlaybackGeneration): Boolean = if (current.identity != identity) false else {
        current = current.copy(requested = false, phase = AutoPlayPhase.CANCELLED)
        true
    }

    @Synchronized
    fun cancelForTerminal(identity: MelneMexPlaybackGeneration): Boolean =
        if (current.identity != identity) false else {
            current = current.copy(requested = false, phase = AutoPlayPhase.CANCELLED)
            true
        }

    @Synchronized
    fun requestPending(identity: MelneMexPlaybackGeneration): Boolean {
        val snapshot = current
        // Only a requested PENDING snapshot moves to SENT, so repeated calls send at most once per
        // PENDING.
        if (snapshot.identity != identity || !snapshot.requested || snapshot.phase != AutoPlayPhase.PENDING) return false
        current = snapshot.copy(phase = AutoPlayPhase.SENT)
        return true
    }

    @Synchronized
    fun requestReconciliation(identity: MelneMexPlaybackGeneration): Boolean {
        val snapshot = current
        // Reconciliation is allowed once per SENT, because the state then leaves SENT.
        if (snapshot.identity != identity || !snapshot.requested || snapshot.phase != AutoPlayPhase.SENT) return false
        current = snapshot.copy(phase = AutoPlayPhase.RECONCILIATION_SENT)
        return true
    }

    @Synchronized
    fun confirm(identity: MelneMexPlaybackGeneration, isPlaying: Boolean): Boolean {
        val snapshot = current
        // && binds tighter than ||, so a playing report is refused only when nothing was
        // requested. A non-playing report for this identity always leads to CANCELLED.
        if (snapshot.identity != identity || isPlaying && !snapshot.requested) return false
        current = snapshot.copy(
            phase = if (isPlaying) AutoPlayPhase.CONFIRMED else AutoPlayPhase.CANCELLED
        )
        return true
    }

    @Synchronized
    fun canConfirm(identity: MelneMexPlaybackGeneration, isPlaying: Boolean): Boolean =
        current.identity == identity && (!isPlaying || current.requested)

    @Synchronized
    fun snapshot(): AutoPlaySnapshot = current
}
