/*
 * Pairs a list of ZunoDeviceInfo with the Long time of fetching.
 */
package com.melnemex.app.data.account

import com.melnemex.app.data.remote.ZunoDeviceInfo

data class ZunoCachedDevices(
    val devices: List<ZunoDeviceInfo>,
    val fetchedAt: Long
)
