/*
 * Sends one device heartbeat through the device sync object.
 */
package com.melnemex.app

import android.content.Context
import com.melnemex.app.data.ZunoDeviceSync

internal suspend fun sendHeartbeat(context: Context) {
    ZunoDeviceSync.heartbeat(context)
}
