/*
 * Holds one immutable snapshot of Gecko media playback that the adapter reads through the bridge;
 * defaults describe no active media with a default title and zero duration and position. Updates
 * are made by creating new instances, since every field is a val.
 */
package com.melnemex.app.engine

import android.graphics.Bitmap

data class GeckoMediaState(
    val mediaId: String = "",
    val generation: Long = 0L,
    val active: Boolean = false,
    val playing: Boolean = false,
    val requestedPlayWhenReady: Boolean = false,
    val commandSequence: Long = 0L,
    val commandPending: Boolean = false,
    val transitioning: Boolean = false,
    val title: String = "Project Player",
    val artist: String = "",
    val artwork: Bitmap? = null,
    val durationMs: Long = 0L,
    val positionMs: Long = 0L,
    val metadataReady: Boolean = false,
    val durationReady: Boolean = false,
    val videoReady: Boolean = false,
    val surfaceBound: Boolean = false,
    val ended: Boolean = false,
    val contentUnavailableReason: String? = null,
    val playbackAdvanced: Boolean = false,
    val terminalCompletion: Boolean = false,
) {
    companion object {
        /**
         * Starts a new item as active with play requested and transitioning set, so the adapter
         * reports buffering and the placeholder title; readiness flags, duration and position keep
         * their defaults until later snapshots.
         */
        internal fun forNewPlayback(
            mediaId: String,
            generation: Long,
            title: String,
            artist: String,
            artwork: Bitmap? = null
        ) = GeckoMediaState(
            mediaId = mediaId,
            generation = generation,
            active = true,
            requestedPlayWhenReady = true,
            commandSequence = 0L,
            commandPending = false,
            transitioning = true,
            title = title,
            artist = artist,
            artwork = artwork
        )
    }
}
