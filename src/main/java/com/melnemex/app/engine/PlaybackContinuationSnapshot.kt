/*
 * Records the continuation status of a media id at a given generation.
 */
package com.melnemex.app.engine

data class PlaybackContinuationSnapshot(
    val status: PlaybackContinuationStatus = PlaybackContinuationStatus.IDLE,
    val mediaId: String? = null,
    val generation: Long = 0L,
) {
    /**
     * True only for PLAYING, AUTO_NEXT_TRANSITION and LOADING_NEXT; IDLE, PAUSED and
     * TERMINAL_STOPPING give false.
     */
    val keepsPlaybackAlive: Boolean
        get() = status == PlaybackContinuationStatus.PLAYING ||
            status == PlaybackContinuationStatus.AUTO_NEXT_TRANSITION ||
            status == PlaybackContinuationStatus.LOADING_NEXT
}
