/*
 * Gates each new playback start: evaluate() first checks for a stored session, then calls the
 * entitlement loader and maps the response to a PlaybackEntitlementResult. Every path in
 * evaluate() sets isAuthorizedForNewPlayback and records a PLAYBACK_ENTITLEMENT_EVALUATED
 * diagnostics event, so the flag reflects the last evaluate() or clearAuthorization() call. The
 * flag becomes true only on the allowed branch. The loader defaults to the auth repository, and
 * the secondary constructor can replace it.
 */
package com.melnemex.app.data.repository

import android.content.Context

import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.remote.effectiveRemainingSeconds
import com.melnemex.app.engine.MelneMexPlaybackDiagnostics

/**
 * Decides whether a new playback start is allowed, based on the stored Zuno session and the
 * current Zuno entitlement.
 */
internal class PlaybackEntitlementGate(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val authRepository = ZunoAuthRepository(appContext)

    /**
     * Defaults to fetching through authRepository; the secondary constructor overwrites it after
     * the primary constructor runs, so this default lambda is created but never called in that
     * case.
     */
    private var entitlementLoader: suspend () -> ZunoEntitlementResponse = {
        authRepository.getCurrentEntitlement()
    }

    /**
     * Volatile so that a write made by evaluate() on one thread is seen by reads on other threads;
     * it starts false.
     */
    @Volatile
    var isAuthorizedForNewPlayback: Boolean = false
        private set

    constructor(
        context: Context,
        entitlementLoader: suspend () -> ZunoEntitlementResponse,
    ) : this(context) {
        this.entitlementLoader = entitlementLoader
    }

    /**
     * Evaluates current entitlement for a new playback start.
     */
    suspend fun evaluate(): PlaybackEntitlementResult {
        // With no stored session, the loader is never called and the result is
        // AuthenticationRequired.
        if (ZunoSessionStore.loadSession(appContext) == null) {
            isAuthorizedForNewPlayback = false
            MelneMexPlaybackDiagnostics.record(
                event = "PLAYBACK_ENTITLEMENT_EVALUATED",
                detail = "state=AUTH_REQUIRED sessionPresent=false",
            )
            return PlaybackEntitlementResult.AuthenticationRequired
        }

        return try {
            val entitlement = entitlementLoader()
            // Order matters: allowed is checked first, so an allowed response wins even if its
            // effective remaining seconds is zero.
            when {
                entitlement.allowed -> {
                    isAuthorizedForNewPlayback = true
                    MelneMexPlaybackDiagnostics.record(
                        event = "PLAYBACK_ENTITLEMENT_EVALUATED",
                        detail = "state=ALLOWED sessionPresent=true",
                    )
                    PlaybackEntitlementResult.Allowed
                }

                // Only exactly zero counts as expired. For example, allowed=false with 0 remaining
                // gives AccessExpired, and allowed=false with 30 remaining falls through to
                // AccessDenied.
                effectiveRemainingSeconds(entitlement) == 0L -> {
                    isAuthorizedForNewPlayback = false
                    MelneMexPlaybackDiagnostics.record(
                        event = "PLAYBACK_ENTITLEMENT_EVALUATED",
                        detail = "state=ACCESS_EXPIRED sessionPresent=true reason=${entitlement.reason.orEmpty()}",
                    )
                    PlaybackEntitlementResult.AccessExpired
                }

                else -> {
                    isAuthorizedForNewPlayback = false
                    MelneMexPlaybackDiagnostics.record(
                        event = "PLAYBACK_ENTITLEMENT_EVALUATED",
                        detail = "state=ACCESS_DENIED sessionPresent=true reason=${entitlement.reason.orEmpty()}",
                    )
                    PlaybackEntitlementResult.AccessDenied
                }
            }
        } catch (error: ZunoApiException) {
            // ZunoApiException is caught before the general Exception handler so that its status
            // and error code can be logged. Every failure maps to NetworkError, whatever its
            // cause.
            isAuthorizedForNewPlayback = false
            // Only the status and error code are logged, never the exception message.
            MelneMexPlaybackDiagnostics.record(
                event = "PLAYBACK_ENTITLEMENT_EVALUATED",
                detail = "state=NETWORK_ERROR sessionPresent=true httpStatus=${error.statusCode} " +
                    "errorClass=ZunoApiException errorCode=${error.errorCode.orEmpty()}",
            )
            PlaybackEntitlementResult.NetworkError
        } catch (error: Exception) {
            // Any other exception, including one thrown by an injected loader, also clears the
            // flag and yields NetworkError.
            isAuthorizedForNewPlayback = false
            // Only the failure class is logged, never the throwable message.
            MelneMexPlaybackDiagnostics.record(
                event = "PLAYBACK_ENTITLEMENT_EVALUATED",
                detail = "state=NETWORK_ERROR sessionPresent=true errorClass=${error::class.simpleName.orEmpty()}",
            )
            PlaybackEntitlementResult.NetworkError
        }
    }

    /**
     * Drops authorization without contacting the server; the reason appears only in the
     * diagnostics detail.
     */
    fun clearAuthorization(reason: String = "unspecified") {
        isAuthorizedForNewPlayback = false
        MelneMexPlaybackDiagnostics.record(
            event = "PLAYBACK_ENTITLEMENT_CLEARED",
            detail = "reason=$reason",
        )
    }
}
