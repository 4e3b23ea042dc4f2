package com.melnemex.app.engine

/**
 * Small, dependency-free decision for whether an advancing position counts as
 * playback having started while the player does not report playing. This
 * function owns only the conservative truth predicate.
 */
internal object MelneMexPlaybackStartObservation {
    /**
     * Example: previous 0, observed 250, duration 180000, play requested and authorized, not
     * playing gives true. Observed 0 or an unknown duration of 0 gives false.
     */
    fun qualifies(
        previousPositionMs: Long,
        observedPositionMs: Long,
        durationMs: Long,
        requestedPlayWhenReady: Boolean,
        actualPlaying: Boolean,
        startAuthorized: Boolean
    ): Boolean = requestedPlayWhenReady &&
        startAuthorized &&
        !actualPlaying &&
        durationMs > 0L &&
        observedPositionMs > 0L &&
        observedPositionMs > previousPositionMs
}
