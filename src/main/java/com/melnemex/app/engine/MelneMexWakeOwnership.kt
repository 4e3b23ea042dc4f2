/*
 * Holds the single playback generation that owns wake state. Every access is synchronized on the
 * instance.
 */
package com.melnemex.app.engine

class MelneMexWakeOwnership {
    private var owner: MelneMexPlaybackGeneration? = null

    @Synchronized
    fun update(identity: MelneMexPlaybackGeneration): MelneMexPlaybackGeneration? {
        val previous = owner
        owner = identity
        return previous
    }

    @Synchronized
    fun current(): MelneMexPlaybackGeneration? = owner

    @Synchronized
    fun matches(mediaId: String?, generation: Long?): Boolean =
        owner?.mediaId == mediaId && owner?.id == generation

    @Synchronized
    fun clear(): MelneMexPlaybackGeneration? {
        val previous = owner
        owner = null
        return previous
    }
}
