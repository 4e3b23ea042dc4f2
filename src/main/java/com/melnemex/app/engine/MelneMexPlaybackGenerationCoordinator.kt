package com.melnemex.app.engine

internal class MelneMexPlaybackGenerationCoordinator {
    private var nextId = 0L
    private var active: MelneMexPlaybackGeneration? = null
    private var lastTerminalId = 0L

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
     * Runs commit for the first terminal decision of a generation; a repeat, or a generation older
     * than one already committed, gets REJECTED.
     */
    @Synchronized
    fun commitTerminalOnce(generationId: Long, commit: () -> NaturalEndResult): NaturalEndResult {
        if (generationId <= lastTerminalId) return NaturalEndResult.REJECTED
        lastTerminalId = generationId
        return commit()
    }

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
