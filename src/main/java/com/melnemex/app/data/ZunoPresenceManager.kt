/*
 * Sends ZunoDeviceSync heartbeats on a 90-second loop while the app is in the foreground or
 * playback is active. It also sends one-off heartbeats when playback starts, the app returns to
 * the foreground, or the network reconnects while either flag is set. start creates the scope and
 * loop once, and stop cancels both and resets every field, so a later start begins fresh. The two
 * volatile flags can be written from any thread and are read by the loop on each tick.
 */
package com.melnemex.app.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object ZunoPresenceManager {
    private const val INTERVAL_MS = 90_000L

    private var scope: CoroutineScope? = null
    private var loop: Job? = null
    private var appContext: Context? = null
    @Volatile private var foreground: Boolean = false
    @Volatile private var playbackActive: Boolean = false

    @Synchronized
    fun start(context: Context) {
        // Repeated calls while running are no-ops and keep the first context and loop.
        if (scope != null) return
        appContext = context.applicationContext
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // start assumes the app is visible, so the first loop tick beats immediately.
        foreground = true
        loop = scope?.launch {
            // Heartbeat right away, then every INTERVAL_MS while visible or playing.
            while (isActive) {
                if (foreground || playbackActive) {
                    // appContext is assigned above before the loop is launched.
                    ZunoDeviceSync.heartbeat(appContext!!)
                }
                delay(INTERVAL_MS)
            }
        }
    }

    fun playbackStarted(context: Context) {
        // Ensures a scope exists; if one is already running, this does nothing.
        start(context)
        playbackActive = true
        scope?.launch { ZunoDeviceSync.heartbeat(context) }
    }

    fun playbackStopped() {
        playbackActive = false
    }

    @Synchronized
    fun stop() {
        loop?.cancel()
        // Cancelling the SupervisorJob also stops one-off heartbeats still in flight.
        scope?.coroutineContext?.cancel()
        loop = null
        scope = null
        appContext = null
        foreground = false
        playbackActive = false
    }

    fun setForeground(active: Boolean) {
        foreground = active
        if (active) {
            // After stop, appContext and scope are null, so nothing is launched.
            appContext?.let { scope?.launch { ZunoDeviceSync.heartbeat(it) } }
        }
    }

    fun onNetworkChanged(connected: Boolean) {
        // Skips disconnections and the idle case where neither flag is set.
        if (!connected || !(foreground || playbackActive)) return
        appContext?.let { scope?.launch { ZunoDeviceSync.heartbeat(it) } }
    }
}
