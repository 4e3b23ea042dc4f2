/*
 * Tracks whether the default network has validated internet access and notifies listeners when
 * that changes. All network callback events go through publishState, which reports a loss at once
 * but reports a regained connection only through a delayed runnable. lastKnownConnected holds the
 * shared state read by isConnected and addListener, and it changes only on a real transition. stop
 * cancels any pending runnable and unregisters, so start can run again afterwards.
 */
package com.melnemex.app.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

object ZunoConnectivityMonitor {
    fun interface Listener {
        fun onConnectivityChanged(isConnected: Boolean)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableSetOf<Listener>()

    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    @Volatile
    private var lastKnownConnected: Boolean = false
    private var pendingConnectedRunnable: Runnable? = null

    fun start(context: Context) {
        // A second start while running is ignored, so only one callback is registered; call stop
        // first to restart.
        if (connectivityManager != null) return

        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = manager
        // Seeded from the current network so that isConnected and new listeners get a real value
        // before any callback fires.
        lastKnownConnected = isCurrentlyConnected(manager)

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                publishState(manager)
            }

            override fun onLost(network: Network) {
                publishState(manager)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                publishState(manager)
            }
        }

        networkCallback = callback
        // Callbacks run on the main thread, where the delayed confirmation runs too.
        manager.registerDefaultNetworkCallback(callback, mainHandler)
    }

    fun stop() {
        pendingConnectedRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingConnectedRunnable = null
        connectivityManager?.let { manager ->
            networkCallback?.let { callback ->
                runCatching { manager.unregisterNetworkCallback(callback) }
            }
        }
        networkCallback = null
        connectivityManager = null
    }

    fun addListener(listener: Listener) {
        listeners += listener
        // A new listener hears the current state at once, on the caller's thread, instead of
        // waiting for the next change.
        listener.onConnectivityChanged(lastKnownConnected)
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    fun isConnected(): Boolean = lastKnownConnected

    private fun publishState(manager: ConnectivityManager) {
        val currentlyConnected = isCurrentlyConnected(manager)
        if (!currentlyConnected) {
            pendingConnectedRunnable?.let { mainHandler.removeCallbacks(it) }
            pendingConnectedRunnable = null
            publishConfirmedState(false)
            return
        }

        // Repeated available or capability events do not restart the 2000 ms timer, so it counts
        // from the first event after a loss.
        if (lastKnownConnected || pendingConnectedRunnable != null) return

        // A restored connection is only reported if it still holds after a short delay.
        val runnable = Runnable {
            pendingConnectedRunnable = null
            if (isCurrentlyConnected(manager)) {
                publishConfirmedState(true)
            }
        }
        pendingConnectedRunnable = runnable
        mainHandler.postDelayed(runnable, 2000L)
    }

    private fun isCurrentlyConnected(manager: ConnectivityManager): Boolean {
        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
        // Both flags are required, because a network can report INTERNET before the system has
        // validated that it reaches the internet.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun publishConfirmedState(connected: Boolean) {
        if (connected == lastKnownConnected) return
        lastKnownConnected = connected
        mainHandler.post {
            // Iterating over a copy lets a listener add or remove listeners while being notified.
            listeners.toList().forEach { listener -> listener.onConnectivityChanged(connected) }
        }
    }
}
