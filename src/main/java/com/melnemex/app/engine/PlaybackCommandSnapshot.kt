/*
 * Pairs requested play-when-ready with actual playing state, plus a sequence and a pending flag.
 */
package com.melnemex.app.engine

data class PlaybackCommandSnapshot(
    val requestedPlayWhenReady: Boolean = false,
    val actualIsPlaying: Boolean = false,
    val sequence: Long = 0L,
    val pending: Boolean = false,
)
