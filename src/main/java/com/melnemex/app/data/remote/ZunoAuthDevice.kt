/*
 * Holds a device's ID and app version and build; name and country default to null.
 */
package com.melnemex.app.data.remote

data class ZunoAuthDevice(
    val deviceId: String,
    val appVersion: String,
    val appBuild: String,
    val deviceName: String? = null,
    val country: String? = null,
)
