/*
 * Carries one content item's playback position, duration and completion flag, with surface,
 * device, app version and event time.
 */
package com.melnemex.app.data.remote

data class UserPlaybackProgress(
    val contentId: String,
    val lastPositionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val surface: String,
    val lastDeviceId: String?,
    val lastAppVersion: String?,
    val eventAt: String,
    val title: String? = null,
    val thumbnailUrl: String? = null
)
