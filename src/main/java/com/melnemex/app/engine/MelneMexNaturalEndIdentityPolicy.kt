package com.melnemex.app.engine

/**
 * A completion counts as current only when its trimmed media id and generation
 * match the active identity, and the same media id is current in both the queue
 * and the playback context.
 */
object MelneMexNaturalEndIdentityPolicy {
    fun isCurrent(
        completedMediaId: String?,
        completedGeneration: Long?,
        activeIdentity: MelneMexPlaybackGeneration?,
        queueCurrentMediaId: String?,
        playbackContextMediaId: String?
    ): Boolean {
        // A null or all-blank completed id becomes empty and is never current. Only this id is
        // trimmed; the others are compared as given.
        val completedId = completedMediaId?.trim().orEmpty()
        // Without an active identity, no completion counts as current.
        val active = activeIdentity ?: return false
        return completedId.isNotEmpty() &&
            completedGeneration != null &&
            active.mediaId == completedId &&
            active.id == completedGeneration &&
            queueCurrentMediaId == completedId &&
            playbackContextMediaId == completedId
    }
}
