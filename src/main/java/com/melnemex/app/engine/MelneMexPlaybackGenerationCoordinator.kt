package com.melnemex.app.engine

internal class MelneMexPlaybackGenerationCoordinator {
    private var nextId = 0L
    private var active: MelneMexPlaybackGeneration? = null

    @Synchronized
    fun begin(mediaId: String): MelneMexPlaybackGeneration {
        // Ids start at 1 and only increase. Each call replaces the active generation.
        nextId += 1L
        return MelneMexPlaybackGeneration(id = nextId, mediaId = mediaId)
            .also { active = it }
    }

    @Synchronized
    fun current(): MelneMexPlaybackGeneration? = active

    /**
     * False when nothing is active or either argument is null.
     */
    @Synchronized
    fun matches(mediaId: String?, generation: Long?): Boolean {
        val current = active ?: return false
        return mediaId != null && generation != null &&
                current.mediaId == mediaId &&
                current.id == generation
    }
}
