/*
 * Caps reloads per playback generation: a new identity resets the count, tryConsume grants up to
 * maxReloads attempts, and usedFor reports the count only for the identity currently tracked.
 */
package com.melnemex.app.engine

class MelneMexRecoveryBudget(
    private val maxReloads: Int = 1,
) {
    private var identity: MelneMexPlaybackGeneration? = null
    private var reloads: Int = 0

    @Synchronized
    fun resetFor(newIdentity: MelneMexPlaybackGeneration) {
        if (identity != newIdentity) {
            identity = newIdentity
            reloads = 0
        }
    }

    @Synchronized
    fun tryConsume(newIdentity: MelneMexPlaybackGeneration): Boolean {
        resetFor(newIdentity)
        // With the default maxReloads of 1, the second call for the same identity returns false.
        if (reloads >= maxReloads) {
            return false
        }
        reloads += 1
        return true
    }

    @Synchronized
    fun usedFor(newIdentity: MelneMexPlaybackGeneration): Int =
        if (identity == newIdentity) reloads else 0
}
