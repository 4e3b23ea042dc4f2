/*
 * Holds an update check result; version codes are Long, and releaseNotes, downloadUrl and sha256
 * may be null.
 */
package com.melnemex.app.data.remote

data class ZunoReleaseCheck(
    val updateAvailable: Boolean,
    val updateRequired: Boolean,
    val latestVersionName: String,
    val latestVersionCode: Long,
    val minimumSupportedVersionCode: Long,
    val releaseNotes: String?,
    val downloadUrl: String?,
    val sha256: String?,
    val sizeBytes: Long,
)
