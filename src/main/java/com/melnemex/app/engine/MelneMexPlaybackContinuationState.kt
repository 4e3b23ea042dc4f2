/*
 * Records the playback continuation status together with its media id and generation as one
 * immutable snapshot. Each mark method builds a new snapshot from its arguments and replaces the
 * old one unconditionally; only markTerminal can refuse. Writers take the instance lock, while
 * snapshot() reads the volatile field without locking.
 */
package com.melnemex.app.engine

/**
 * State is replaced as one value so a reader never sees a status combined
 * with another media id or generation.
 */
class MelneMexPlaybackContinuationState {
    /**
     * Volatile so that the unsynchronized snapshot() sees the latest replacement.
     */
    @Volatile private var current = PlaybackContinuationSnapshot()

    @Synchronized
    fun beginTransition(mediaId: String?, generation: Long) {
        current = PlaybackContinuationSnapshot(
            status = PlaybackContinuationStatus.AUTO_NEXT_TRANSITION,
            mediaId = mediaId,
            generation = generation,
        )
    }

    @Synchronized
    fun markLoading(mediaId: String?, generation: Long) {
        current = PlaybackContinuationSnapshot(
            status = PlaybackContinuationStatus.LOADING_NEXT,
            mediaId = mediaId,
            generation = generation,
        )
    }

    @Synchronized
    fun markPlaying(mediaId: String?, generation: Long) {
        current = PlaybackContinuationSnapshot(
            status = PlaybackContinuationStatus.PLAYING,
            mediaId = mediaId,
            generation = generation,
        )
    }

    @Synchronized
    fun markPaused(mediaId: String?, generation: Long) {
        current = PlaybackContinuationSnapshot(
            status = PlaybackContinuationStatus.PAUSED,
            mediaId = mediaId,
            generation = generation,
        )
    }

    /** Moves to TERMINAL_STOPPING unless playback of another media item or generation is still kept alive. */
    @Synchronized
    fun markTerminal(mediaId: String?, generation: Long): Boolean {
        // Example: if the current snapshot keeps playback alive for media a, generation 3, then
        // markTerminal(a, 4) returns false and leaves it, while markTerminal(a, 3) replaces it.
        if (
            !current.keepsPlaybackAlive ||
            (current.mediaId == mediaId && current.generation == generation)
        ) {
            current = PlaybackContinuationSnapshot(
                status = PlaybackContinuationStatus.TERMINAL_STOPPING,
                mediaId = mediaId,
                generation = generation,
            )
            return true
        }
        return false
    }

    fun snapshot(): PlaybackContinuationSnapshot = current
}
