package com.melnemex.app.engine

/**
 * Tracks whether the playback PARTIAL_WAKE_LOCK should be held.
 *
 * The lock is released while paused or stopped, and kept across a natural end
 * only when a next item follows. This type is a pure state holder.
 */
internal class MelneMexPlaybackWakeState {
    /**
     * Changes only through the transitions below, so callers read this flag rather than set it.
     */
    var held: Boolean = false
        private set

    /** A play command started a real track: lock held. */
    fun onPlaybackStarted() {
        held = true
    }

    /** An automatic transition with a following item: lock held. */
    fun onTransitionWithNext() {
        held = true
    }

    /** Pause was requested: release the lock. */
    fun onPause() {
        held = false
    }

    /** Explicit stop was requested: release the lock. */
    fun onExplicitStop() {
        held = false
    }

    /**
     * Natural end-of-playback / replacement candidate. Keep the lock only when
     * a next item follows.
     */
    fun onNaturalEnd(hasNext: Boolean) {
        // hasNext = false releases here. hasNext = true keeps the lock across the gap until
        // onNextPlaybackStarted.
        held = hasNext
    }

    /** The next track actually began playing: lock still held. */
    fun onNextPlaybackStarted() {
        held = true
    }

    /** Service destroyed: release unconditionally. */
    fun onServiceDestroyed() {
        // Releases the flag even when a next item was pending.
        held = false
    }
}
