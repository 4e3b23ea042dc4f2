/*
 * Lets playback move to the next item near the end of the current one, but holds back after a user
 * seek or after an advance already made on the same media. markUserSeek records a seek, and
 * resolveSeek clears it once the position lands near the target. canAdvance only checks the
 * conditions, commitAdvance records the advance, and shouldAdvance calls them in that order.
 */
package com.melnemex.app.engine

import kotlin.math.abs

class MelneMexAutoNextGuard(
    private val completionWindowMs: Long = 5_000L,
) {
    /**
     * Id of the media already auto-advanced from; it blocks a second advance until onNewMedia or
     * reset clears it.
     */
    private var advancedVideoId: String? = null
    private var pendingSeek: PendingSeek? = null
    /**
     * Keeps growing across onNewMedia and reset, so each recorded seek gets a fresh number.
     */
    private var seekSequence: Long = 0L
    private var currentVideoId: String? = null

    @Synchronized
    fun markUserSeek(
        identity: MelneMexPlaybackGeneration?,
        targetPositionMs: Long,
    ): Long? {
        // No seek is recorded for a missing or blank media id, and the caller gets null instead of
        // a sequence.
        if (identity == null || identity.mediaId.isBlank()) return null
        seekSequence += 1L
        // A newer seek replaces any pending one, and a negative target is clamped to zero.
        pendingSeek = PendingSeek(
            identity = identity,
            sequence = seekSequence,
            targetPositionMs = targetPositionMs.coerceAtLeast(0L),
        )
        return seekSequence
    }

    @Synchronized
    fun resolveSeek(
        identity: MelneMexPlaybackGeneration,
        observedPositionMs: Long,
        durationMs: Long,
    ): Boolean {
        val pending = pendingSeek ?: return false
        if (pending.identity != identity || durationMs <= 0L) return false
        val target = pending.targetPositionMs.coerceIn(0L, durationMs)
        val observed = observedPositionMs.coerceIn(0L, durationMs)
        // Tolerance is one percent of the duration, kept between 1.5 s and 5 s: 60 s gives 1,500
        // ms, 300 s gives 3,000 ms and 20 min gives 5,000 ms.
        val tolerance = maxOf(1_500L, (durationMs / 100L).coerceAtMost(5_000L))
        if (abs(observed - target) > tolerance) return false
        // The seek clears only when the identity matches and the position has settled near the
        // target; otherwise it stays pending and keeps blocking autonext.
        pendingSeek = null
        return true
    }

    @Synchronized
    fun hasPendingSeek(identity: MelneMexPlaybackGeneration): Boolean {
        return pendingSeek?.identity == identity
    }

    @Synchronized
    fun onNewMedia(videoId: String?, generation: Long? = null) {
        val normalized = videoId?.trim()?.takeIf { it.isNotEmpty() }
        // Repeating the same id without a generation keeps the advanced and seek state; passing a
        // generation forces a clear even for the same id.
        if (normalized == currentVideoId && generation == null) return
        currentVideoId = normalized
        advancedVideoId = null
        pendingSeek = null
    }

    fun shouldAdvance(
        eventVideoId: String?,
        currentVideoId: String?,
        positionMs: Long,
        durationMs: Long,
        isPlaying: Boolean,
        isTransitioning: Boolean,
        hasNext: Boolean,
        completionWindowMs: Long = this.completionWindowMs,
        terminalConfirmation: Boolean = false,
    ): Boolean {
        if (!canAdvance(
                eventVideoId, currentVideoId, positionMs, durationMs, isPlaying,
                isTransitioning, hasNext, completionWindowMs, terminalConfirmation,
            )
        ) return false
        return commitAdvance(eventVideoId)
    }

    @Synchronized
    fun canAdvance(
        eventVideoId: String?,
        currentVideoId: String?,
        positionMs: Long,
        durationMs: Long,
        isPlaying: Boolean,
        isTransitioning: Boolean,
        hasNext: Boolean,
        completionWindowMs: Long = this.completionWindowMs,
        terminalConfirmation: Boolean = false,
    ): Boolean {
        val normalizedEventId = eventVideoId?.trim().orEmpty()
        val normalizedCurrentId = currentVideoId?.trim().orEmpty()
        if (normalizedEventId.isEmpty() || normalizedEventId != normalizedCurrentId) return false
        if (!isPlaying && !terminalConfirmation) return false
        if (isTransitioning || !hasNext) return false
        if (durationMs <= 0L || positionMs <= 0L) return false

        val remainingMs = durationMs - positionMs
        // Example: a duration of 200,000 and a position of 196,000 leave 4,000 ms, which is inside
        // the default 5,000 ms window.
        if (remainingMs > completionWindowMs) return false

        // Un seek utente ancora pendente sullo stesso media blocca l'autonext,
        // e l'ultimo auto-avanzamento non deve ripartire sullo stesso media.
        val pendingSeekMediaId = pendingSeek?.identity?.mediaId
        if (pendingSeekMediaId == normalizedCurrentId) return false
        if (advancedVideoId == normalizedCurrentId) return false
        return true
    }

    @Synchronized
    fun commitAdvance(eventVideoId: String?): Boolean {
        val normalizedEventId = eventVideoId?.trim().orEmpty()
        // A second commit for the same id returns false, so only one advance is recorded per
        // media.
        if (normalizedEventId.isEmpty() || advancedVideoId == normalizedEventId) return false
        advancedVideoId = normalizedEventId
        return true
    }

    @Synchronized
    fun reset() {
        advancedVideoId = null
        pendingSeek = null
        currentVideoId = null
    }

    private data class PendingSeek(
        val identity: MelneMexPlaybackGeneration,
        val sequence: Long,
        val targetPositionMs: Long,
    )
}
