/*
 * Playback phases; PlaybackCoordinatorSnapshot starts at IDLE by default.
 */
package com.melnemex.app.engine

enum class PlaybackPhase {
    IDLE,
    LOADING,
    AWAITING_START,
    PLAYING,
    PAUSED,
    BUFFERING,
    RECOVERING,
    ENDED,
    ERROR,
}
