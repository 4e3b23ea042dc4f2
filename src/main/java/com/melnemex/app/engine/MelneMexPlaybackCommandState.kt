/*
 * Keeps the playback command that was last requested and matches it against what the player later
 * reports, all in one immutable snapshot that each method replaces under the instance lock.
 * request increments the sequence and marks the command pending. confirm, observeActual or timeout
 * then clear pending. The sequence is never reset, so stale timeouts can be recognised.
 */
package com.melnemex.app.engine

/**
 * Tracks the requested playback command against the player's asynchronous
 * callbacks.
 */
class MelneMexPlaybackCommandState {
    private var current = PlaybackCommandSnapshot()

    @Synchronized
    fun request(playWhenReady: Boolean): PlaybackCommandSnapshot {
        // Each request gets a new sequence number, so only the timeout scheduled for the latest
        // request can match.
        current = current.copy(
            requestedPlayWhenReady = playWhenReady,
            sequence = current.sequence + 1,
            pending = true,
        )
        return current
    }

    @Synchronized
    fun confirm(actualIsPlaying: Boolean): PlaybackCommandSnapshot? {
        // A callback whose playing state differs from the requested one does
        // not acknowledge the command.
        if (current.pending && actualIsPlaying != current.requestedPlayWhenReady) return null
        if (!current.pending && actualIsPlaying != current.requestedPlayWhenReady) return null
        // Past the checks above, the actual state equals the requested one, so this records it and
        // clears pending.
        current = current.copy(
            requestedPlayWhenReady = if (current.pending) current.requestedPlayWhenReady else actualIsPlaying,
            actualIsPlaying = actualIsPlaying,
            pending = false,
        )
        return current
    }

    @Synchronized
    fun observeActual(actualIsPlaying: Boolean): PlaybackCommandSnapshot {
        // Unlike confirm, this accepts any reported state and clears pending even when it differs
        // from the request.
        current = current.copy(actualIsPlaying = actualIsPlaying, pending = false)
        return current
    }

    @Synchronized
    fun canConfirm(actualIsPlaying: Boolean): Boolean =
        actualIsPlaying == current.requestedPlayWhenReady

    @Synchronized
    fun timeout(sequence: Long): PlaybackCommandSnapshot? {
        // Example: request gives sequence 5, then a second request gives 6; timeout(5) returns
        // null, and timeout(6) clears pending and records that the player is not playing.
        if (!current.pending || current.sequence != sequence) return null
        current = current.copy(
            requestedPlayWhenReady = current.requestedPlayWhenReady,
            actualIsPlaying = false,
            pending = false,
        )
        return current
    }

    @Synchronized
    fun snapshot(): PlaybackCommandSnapshot = current

    @Synchronized
    fun initialize(requestedPlayWhenReady: Boolean): PlaybackCommandSnapshot {
        // The sequence keeps counting up, so timeouts from before initialize never match a later
        // request.
        current = PlaybackCommandSnapshot().copy(requestedPlayWhenReady = requestedPlayWhenReady, sequence = current.sequence)
        return current
    }

    @Synchronized
    fun reset() {
        // The other fields go back to their defaults, while the sequence is carried over, as in
        // initialize.
        current = PlaybackCommandSnapshot(sequence = current.sequence)
    }
}
