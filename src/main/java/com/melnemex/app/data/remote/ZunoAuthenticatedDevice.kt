/*
 * Holds one device ID and nothing else, so equality compares only that ID.
 */
package com.melnemex.app.data.remote

data class ZunoAuthenticatedDevice(
    val deviceId: String,
)
