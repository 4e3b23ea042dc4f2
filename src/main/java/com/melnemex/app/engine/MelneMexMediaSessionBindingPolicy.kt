/*
 * Decides whether a video-ready event may bind the media session and whether pending auto-play
 * should be requested, both by the same rule.
 */
package com.melnemex.app.engine

object MelneMexMediaSessionBindingPolicy {
    /**
     * True only during a transition with a session present, a non-blank active id, a positive
     * generation and an active id equal to the trimmed videoId; e.g. "abc" against " abc " passes,
     * but generation 0 fails.
     */
    fun shouldBindOnVideoReady(
        activeMediaId: String?,
        activeGeneration: Long?,
        videoId: String,
        transitioning: Boolean,
        sessionAvailable: Boolean
    ): Boolean =
        transitioning &&
            sessionAvailable &&
            !activeMediaId.isNullOrBlank() &&
            activeGeneration != null &&
            activeGeneration > 0L &&
            activeMediaId == videoId.trim()

    fun shouldRequestPendingAutoPlay(
        activeMediaId: String?,
        activeGeneration: Long?,
        videoId: String,
        transitioning: Boolean,
        sessionAvailable: Boolean
    ): Boolean = shouldBindOnVideoReady(
        activeMediaId = activeMediaId,
        activeGeneration = activeGeneration,
        videoId = videoId,
        transitioning = transitioning,
        sessionAvailable = sessionAvailable
    )
}
