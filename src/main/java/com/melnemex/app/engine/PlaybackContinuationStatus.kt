/*
 * Continuation states, three of which keepsPlaybackAlive treats as active playback.
 */
package com.melnemex.app.engine

enum class PlaybackContinuationStatus {
    IDLE,
    PLAYING,
    AUTO_NEXT_TRANSITION,
    LOADING_NEXT,
    PAUSED,
    TERMINAL_STOPPING,
}
