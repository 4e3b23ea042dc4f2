/*
 * Immutable device record: id, type, platform, app version and build required; owner, name,
 * country and timestamps nullable.
 */
package com.melnemex.app.data.account

data class ZunoDevice(
    val deviceId: String,
    val userId: String?,
    val deviceType: ZunoDeviceType,
    val platform: ZunoPlatform,
    val deviceName: String?,
    val appVersion: String,
    val appBuild: String,
    val country: String?,
    val registeredAt: String?,
    val lastSeenAt: String?,
    val revokedAt: String?
)
