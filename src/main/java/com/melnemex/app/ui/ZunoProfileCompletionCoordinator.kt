/*
 * Guards the profile-completion prompt against stale async results. begin and invalidate each bump
 * generation, so a request that captured an earlier value, or that carries a different identity
 * key, fails isCurrent and is rejected by the accept, dismiss and modal checks. It also remembers
 * a dismissal, which each begin or invalidate clears, and whether the shell has mounted.
 */
package com.melnemex.app.ui

import com.melnemex.app.data.remote.ZunoRemoteProfile

class ZunoProfileCompletionCoordinator {
    var generation: Long = 0L
        private set

    private var activeIdentityKey: String? = null
    private var dismissed: Boolean = false
    private var shellMounted: Boolean = false

    fun begin(identityKey: String): Long {
        generation += 1L
        activeIdentityKey = identityKey
        dismissed = false
        return generation
    }

    fun invalidate() {
        generation += 1L
        activeIdentityKey = null
        dismissed = false
    }

    fun noteShellMounted() {
        shellMounted = true
    }

    /**
     * Once the shell has mounted, a later profile reload keeps it mounted instead of unmounting
     * it.
     */
    fun shouldMountShell(
        appStarted: Boolean,
        profileLoading: Boolean,
        updateRequired: Boolean,
        updateDismissed: Boolean
    ): Boolean {
        if (!appStarted) return false
        if (updateRequired && !updateDismissed) return false
        return !profileLoading || shellMounted
    }

    /**
     * A null key never matches, even when activeIdentityKey is null after invalidate.
     */
    fun isCurrent(identityKey: String?, requestGeneration: Long): Boolean {
        return identityKey != null &&
            identityKey == activeIdentityKey &&
            requestGeneration == generation
    }

    fun acceptSuccess(identityKey: String?, requestGeneration: Long): Boolean {
        return isCurrent(identityKey, requestGeneration)
    }

    fun acceptError(identityKey: String?, requestGeneration: Long): Boolean {
        return isCurrent(identityKey, requestGeneration)
    }

    fun dismiss(identityKey: String?, requestGeneration: Long): Boolean {
        if (!isCurrent(identityKey, requestGeneration)) return false
        dismissed = true
        return true
    }

    fun shouldShowModal(
        identityKey: String?,
        requestGeneration: Long,
        profile: ZunoRemoteProfile?,
        needsCompletion: Boolean
    ): Boolean {
        return isCurrent(identityKey, requestGeneration) &&
            needsCompletion &&
            !dismissed &&
            profile != null
    }
}
