package com.melnemex.app.engine

/**
 * Identity of one playback execution: a generation id paired with its media id.
 */
data class MelneMexPlaybackGeneration(
    val id: Long,
    val mediaId: String,
)
