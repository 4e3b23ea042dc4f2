/*
 * Holds autoplay state; the all-default instance has no generation, is unrequested, and is IDLE.
 */
package com.melnemex.app.engine

internal data class AutoPlaySnapshot(
    val identity: MelneMexPlaybackGeneration? = null,
    val requested: Boolean = false,
    val phase: AutoPlayPhase = AutoPlayPhase.IDLE,
)
