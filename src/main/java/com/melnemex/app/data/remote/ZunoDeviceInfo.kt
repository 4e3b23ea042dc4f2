/*
 * Carries one device's status, platform, app build, registration, last-seen and revocation times,
 * current flag and optional license.
 */
package com.melnemex.app.data.remote

data class ZunoDeviceInfo(
    val id: String,
    val type: String,
    val platform: String,
    val status: String,
    val isCurrent: Boolean,
    val model: String?,
    val appVersion: String,
    val appBuild: String,
    val registeredAt: String,
    val lastSeenAt: String?,
    val revokedAt: String?,
    val license: ZunoLicenseInfo?,
)
