/*
 * Tracks one navigation operation at a time and decides whether an in-page (SPA) navigation is
 * enough or a full page load must follow. begin replaces the active operation, and later calls
 * name it by id (most also by mediaId and generation), so results for a replaced operation get
 * IGNORE or false. SPA results, playback confirmations and reconcile move its status. onSpaResult,
 * reconcile and startFullLoad ignore an operation in PLAY_CONFIRMED, FULL_LOAD_STARTED or
 * CANCELLED. Every method is synchronized on the instance, so each read-modify-write of the active
 * operation happens as one step.
 */
package com.melnemex.app.engine

class MelneMexNavigationLoadCoordinator {
    /**
     * UNKNOWN is set after a failed SPA result, or when reconcile chooses a fallback from
     * SPA_CONFIRMED.
     */
    enum class Status { SPA_PENDING, UNKNOWN, SPA_CONFIRMED, PLAY_CONFIRMED, FULL_LOAD_STARTED, CANCELLED }
    enum class Decision { WAIT, FULL_LOAD, IGNORE }
    data class Operation(
        val id: Long,
        val mediaId: String,
        val generation: Long,
        val fallbackUri: String,
        val status: Status = Status.SPA_PENDING,
        val fullLoadCount: Int = 0,
    )

    /**
     * Holds only the latest operation. begin overwrites it whatever its status, so callbacks
     * carrying an older id no longer match.
     */
    private var active: Operation? = null

    @Synchronized
    fun begin(id: Long, mediaId: String, generation: Long, fallbackUri: String): Operation =
        Operation(id = id, mediaId = mediaId, generation = generation, fallbackUri = fallbackUri).also { active = it }

    @Synchronized
    fun cancel(id: Long) {
        // The cancelled operation stays active rather than being cleared, so later callbacks with
        // its id still find it and get IGNORE or false.
        active?.takeIf { it.id == id }?.let { active = it.copy(status = Status.CANCELLED) }
    }

    @Synchronized
    fun active(id: Long, mediaId: String, generation: Long): Operation? =
        active?.takeIf { it.id == id && it.mediaId == mediaId && it.generation == generation && it.status != Status.CANCELLED }

    @Synchronized
    fun onSpaResult(id: Long, success: Boolean, reason: String): Decision {
        // Only the id is matched here; mediaId and generation are not checked.
        val operation = active?.takeIf { it.id == id } ?: return Decision.IGNORE
        if (operation.status == Status.FULL_LOAD_STARTED || operation.status == Status.PLAY_CONFIRMED || operation.status == Status.CANCELLED) {
            return Decision.IGNORE
        }
        // Example: success=false with reason "TIMEOUT" sets UNKNOWN and returns WAIT, while any
        // other reason sets UNKNOWN and returns FULL_LOAD.
        return when {
            success -> {
                active = operation.copy(status = Status.SPA_CONFIRMED)
                Decision.WAIT
            }
            else -> {
                active = operation.copy(status = Status.UNKNOWN)
                // A timeout is not treated as a failure: keep waiting instead
                // of starting a full load right away.
                if (reason == "TIMEOUT") Decision.WAIT else Decision.FULL_LOAD
            }
        }
    }

    @Synchronized
    fun onPlaybackConfirmed(id: Long, mediaId: String, generation: Long): Boolean {
        val operation = active?.takeIf { it.id == id && it.mediaId == mediaId && it.generation == generation } ?: return false
        // An operation that is already PLAY_CONFIRMED passes this check, so a repeated
        // confirmation returns true again.
        if (operation.status == Status.FULL_LOAD_STARTED || operation.status == Status.CANCELLED) return false
        active = operation.copy(status = Status.PLAY_CONFIRMED)
        return true
    }

    @Synchronized
    fun reconcile(
        id: Long,
        mediaId: String,
        generation: Long,
        isPlaying: Boolean,
        requestedPlayWhenReady: Boolean = true,
        videoReady: Boolean = false,
        recoveryInProgress: Boolean = false,
    ): Decision {
        val operation = active?.takeIf { it.id == id && it.mediaId == mediaId && it.generation == generation }
            ?: return Decision.IGNORE
        if (operation.status == Status.PLAY_CONFIRMED || operation.status == Status.FULL_LOAD_STARTED || operation.status == Status.CANCELLED) {
            return Decision.IGNORE
        }
        // After an SPA confirmation, the fallback starts only if play was requested, there is no
        // sign of playback, and no recovery is running.
        if (operation.status == Status.SPA_CONFIRMED) {
            val hasDirectPlaybackEvidence = isPlaying || videoReady
            val canStartFallback = requestedPlayWhenReady && !hasDirectPlaybackEvidence && !recoveryInProgress
            if (canStartFallback) {
                // Leaving SPA_CONFIRMED means a later reconcile takes the unconfirmed path below
                // instead of this one.
                active = operation.copy(status = Status.UNKNOWN)
                return Decision.FULL_LOAD
            }
            // Playback is evident, not requested, or a recovery is running:
            // keep the current page.
            return Decision.WAIT
        }
        // Without an SPA confirmation, a paused player that should be playing
        // needs a full load; otherwise the playback state is accepted.
        return if (isPlaying || !requestedPlayWhenReady) {
            active = operation.copy(status = Status.PLAY_CONFIRMED)
            Decision.WAIT
        } else {
            // The status is left unchanged, so each further reconcile returns FULL_LOAD again
            // until startFullLoad or playback moves it on.
            Decision.FULL_LOAD
        }
    }

    @Synchronized
    fun startFullLoad(id: Long, mediaId: String, generation: Long): Boolean {
        val operation = active?.takeIf { it.id == id && it.mediaId == mediaId && it.generation == generation } ?: return false
        if (operation.status == Status.FULL_LOAD_STARTED || operation.status == Status.PLAY_CONFIRMED || operation.status == Status.CANCELLED) return false
        // The guard above blocks every later start, so fullLoadCount reaches at most 1 per
        // operation; begin starts it again at 0.
        active = operation.copy(status = Status.FULL_LOAD_STARTED, fullLoadCount = operation.fullLoadCount + 1)
        return true
    }

    /**
     * Returns the operation as stored, including a cancelled one.
     */
    @Synchronized fun status(): Operation? = active
}
