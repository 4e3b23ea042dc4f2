/*
 * Passes every call to one shared MelneMexPlaybackContinuationState, so all callers in the process
 * read and change the same snapshot. It adds no logic of its own.
 */
package com.melnemex.app.engine

/**
 * Process-wide access to the playback continuation state.
 */
object MelneMexPlaybackContinuation {
    /**
     * Created once with the object, so every caller shares this instance.
     */
    private val state = MelneMexPlaybackContinuationState()

    fun beginTransition(mediaId: String?, generation: Long) = state.beginTransition(mediaId, generation)

    fun markLoading(mediaId: String?, generation: Long) = state.markLoading(mediaId, generation)

    fun markPlaying(mediaId: String?, generation: Long) = state.markPlaying(mediaId, generation)

    fun markPaused(mediaId: String?, generation: Long) = state.markPaused(mediaId, generation)

    fun markTerminal(mediaId: String?, generation: Long): Boolean = state.markTerminal(mediaId, generation)

    fun snapshot(): PlaybackContinuationSnapshot = state.snapshot()
}
