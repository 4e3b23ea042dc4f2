package com.melnemex.app.engine

/**
 * A paused session is retained only while it is still the current binding,
 * neither requested nor actually playing, and not in a transition.
 */
object MelneMexPausedSessionPolicy {
    /**
     * Any one of requested play, actual playing or a transition drops the session.
     */
    fun shouldRetain(
        requestedPlayWhenReady: Boolean,
        actualPlaying: Boolean,
        transitioning: Boolean,
        currentBinding: Boolean,
    ): Boolean = currentBinding && !requestedPlayWhenReady && !actualPlaying && !transitioning
}
