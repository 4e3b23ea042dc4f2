/*
 * Bundles identity, phase, queue and transition revisions, requested versus actual playing state
 * and a resume flag, all defaulting to idle.
 */
package com.melnemex.app.engine

data class PlaybackCoordinatorSnapshot(
    val identity: MelneMexPlaybackGeneration? = null,
    val phase: PlaybackPhase = PlaybackPhase.IDLE,
    val queueRevision: Long = 0L,
    val transitionRevision: Long = 0L,
    val requestedPlayWhenReady: Boolean = false,
    val actualIsPlaying: Boolean = false,
    val resumePending: Boolean = false,
)
