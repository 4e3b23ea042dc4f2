/*
 * Picks where playback should resume. A remote record, when present, overrides the local position
 * entirely, and anything finished or out of range restarts at zero.
 */
@file:JvmName("UserPlaybackProgressKt")

package com.melnemex.app.data.remote

fun resolvePlaybackStartPositionMs(
    remote: UserPlaybackProgressRecord?,
    localPositionMs: Long,
    localDurationMs: Long
): Long {
    // A remote record wins even if its position is invalid; the local values are then ignored.
    if (remote != null) {
        if (isEffectivelyCompleted(remote.lastPositionMs, remote.durationMs, remote.completed)) {
            return 0L
        }
        return if (
            remote.lastPositionMs > 0L &&
            remote.durationMs > 0L &&
            remote.lastPositionMs < remote.durationMs
        ) {
            remote.lastPositionMs
        } else {
            0L
        }
    }

    if (isEffectivelyCompleted(localPositionMs, localDurationMs, false)) {
        return 0L
    }
    return if (
        localPositionMs > 0L &&
        localDurationMs > 0L &&
        localPositionMs < localDurationMs
    ) {
        localPositionMs
    } else {
        0L
    }
}

// A position at or beyond the threshold percentage of the duration counts as finished.
fun isEffectivelyCompleted(
    lastPositionMs: Long,
    durationMs: Long,
    completed: Boolean
): Boolean {
    if (completed) return true
    // Cross-multiplying avoids division: a 200000 ms duration needs a position of 190000 ms, since
    // 190000*100 >= 200000*95.
    return lastPositionMs >= 0L &&
        durationMs > 0L &&
        lastPositionMs * 100L >= durationMs * PLAYBACK_COMPLETION_THRESHOLD_PERCENT
}

const val PLAYBACK_COMPLETION_THRESHOLD_PERCENT = 95
