/*
 * Manages the signed-in account session: it turns an email one-time code into a stored session,
 * then makes account, entitlement, device, news-preference and profile calls with the stored
 * access token. Each of those calls loads the session from ZunoSessionStore, and when the server
 * answers 401 it calls refreshSession and retries with the renewed token. Refreshes run one at a
 * time under a mutex shared by all instances, and a caller that waited reuses a session another
 * caller already renewed. Callers may pass an expected session so that a result is rejected if the
 * stored user, session or device changed mid-request. logout clears the local session however the
 * remote calls end.
 */
package com.melnemex.app.data.repository

import android.content.Context
import android.os.Build
import com.melnemex.app.data.ZunoPushTokenSync
import com.melnemex.app.data.account.ZunoDeviceIdentityStore
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.account.ZunoStoredSession
import com.melnemex.app.data.remote.ZunoAccountResponse
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoAuthDevice
import com.melnemex.app.data.remote.ZunoDeviceInfo
import com.melnemex.app.data.remote.ZunoEmailOtpResponse
import com.melnemex.app.data.remote.ZunoEmailOtpVerificationResponse
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.remote.ZunoRefreshResponse
import com.melnemex.app.data.remote.ZunoRemoteProfile
import com.melnemex.app.engine.MelneMexPlaybackDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds only the application context, so an instance does not keep an Activity alive.
 */
class ZunoAuthRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Each request field defaults to the matching ZunoApiClient call and is var so the secondary
     * constructor can overwrite it. Only refreshSession, getReceiveNewsPreference,
     * setReceiveNewsPreference and getProfile go through these fields; the other methods call
     * ZunoApiClient directly.
     */
    private var refreshSessionRequest: suspend (String) -> ZunoRefreshResponse = { refreshToken ->
        ZunoApiClient.refreshSession(refreshToken)
    }
    private var getReceiveNewsPreferenceRequest: suspend (String) -> Boolean = { accessToken ->
        ZunoApiClient.getReceiveNewsPreference(accessToken)
    }
    private var setReceiveNewsPreferenceRequest: suspend (String, Boolean) -> Boolean =
        { accessToken, enabled ->
            ZunoApiClient.setReceiveNewsPreference(accessToken, enabled)
        }
    private var getProfileRequest: suspend (String) -> ZunoRemoteProfile = { accessToken ->
        ZunoApiClient.getProfile(accessToken)
    }

    /**
     * Lets the refresh request be supplied and, optionally, the news-preference and profile
     * requests; the defaults repeat the field defaults, so omitting one keeps the ZunoApiClient
     * call.
     */
    constructor(
        context: Context,
        refreshSessionRequest: suspend (String) -> ZunoRefreshResponse,
        getReceiveNewsPreferenceRequest: suspend (String) -> Boolean = { accessToken ->
            ZunoApiClient.getReceiveNewsPreference(accessToken)
        },
        setReceiveNewsPreferenceRequest: suspend (String, Boolean) -> Boolean =
            { accessToken, enabled ->
                ZunoApiClient.setReceiveNewsPreference(accessToken, enabled)
            },
        getProfileRequest: suspend (String) -> ZunoRemoteProfile = { accessToken ->
            ZunoApiClient.getProfile(accessToken)
        }
    ) : this(context) {
        // These assignments run after this(context) has initialised the fields, so they replace
        // the defaults.
        this.refreshSessionRequest = refreshSessionRequest
        this.getReceiveNewsPreferenceRequest = getReceiveNewsPreferenceRequest
        this.setReceiveNewsPreferenceRequest = setReceiveNewsPreferenceRequest
        this.getProfileRequest = getProfileRequest
    }

    /**
     * Starts sign-in; no session is needed and nothing is stored here.
     */
    suspend fun requestEmailOtp(email: String): ZunoEmailOtpResponse {
        return ZunoApiClient.requestEmailOtp(email)
    }

    /**
     * Completes sign-in by sending this install's details with the code, then stores the identity
     * and tokens the server returns. If the API call throws, saveSession is never reached.
     */
    suspend fun verifyEmailOtp(challengeId: String, code: String): ZunoEmailOtpVerificationResponse {
        val deviceId = ZunoDeviceIdentityStore.getOrCreateDeviceId(appContext)
        val packageInfo = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        // longVersionCode exists only from API 28 (P); older releases fall back to the deprecated
        // int versionCode. Either way the number is sent as text, so versionCode 42 becomes "42".
        val buildNumber = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode.toString()
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toString()
        }

        // A null versionName is sent as "unknown"; the device name is the hardware model from
        // Build.MODEL.
        val response = ZunoApiClient.verifyEmailOtp(
            challengeId = challengeId,
            code = code,
            device = ZunoAuthDevice(
                deviceId = deviceId,
                appVersion = packageInfo.versionName ?: "unknown",
                appBuild = buildNumber,
                deviceName = Build.MODEL,
                country = "CO"
            )
        )

        // The stored device id comes from response.device, not from the local id sent above, and
        // token lifetimes are stored in seconds as returned.
        ZunoSessionStore.saveSession(
            context = appContext,
            userId = response.user.userId,
            sessionId = response.session.sessionId,
            deviceId = response.device.deviceId,
            accessToken = response.tokens.accessToken,
            refreshToken = response.tokens.refreshToken,
            accessExpiresInSeconds = response.tokens.accessExpiresInSeconds,
            refreshExpiresInSeconds = response.tokens.refreshExpiresInSeconds
        )

        return response
    }

    /**
     * A missing session throws IllegalStateException before any network call. Only a 401 triggers
     * one refresh and one retry; any other ZunoApiException, and any failure of the retry, reaches
     * the caller.
     */
    suspend fun getCurrentEntitlement(): ZunoEntitlementResponse {
        val currentSession = ZunoSessionStore.loadSession(appContext)
            ?: throw IllegalStateException("No authenticated ZUNO session.")

        return try {
            ZunoApiClient.getMyEntitlement(currentSession.accessToken)
        } catch (exception: ZunoApiException) {
            // Non-401 errors propagate unchanged with no diagnostics event.
            if (exception.statusCode != 401) throw exception
            MelneMexPlaybackDiagnostics.record(
                event = "PLAYBACK_ENTITLEMENT_RENEWAL",
                detail = "state=REQUIRED httpStatus=401",
            )
            // Failures inside refreshSession propagate from here without a renewal FAILED event;
            // refreshSession records its own events.
            val renewedSession = refreshSession()
            // Only the retry is wrapped, so the FAILED event records its exception class and HTTP
            // status, or 0 when the error is not a ZunoApiException, before rethrowing it.
            try {
                val response = ZunoApiClient.getMyEntitlement(renewedSession.accessToken)
                MelneMexPlaybackDiagnostics.record(
                    event = "PLAYBACK_ENTITLEMENT_RENEWAL",
                    detail = "state=SUCCEEDED",
                )
                response
            } catch (retryException: Exception) {
                MelneMexPlaybackDiagnostics.record(
                    event = "PLAYBACK_ENTITLEMENT_RENEWAL",
                    detail = "state=FAILED errorClass=${retryException::class.simpleName.orEmpty()} httpStatus=${(retryException as? ZunoApiException)?.statusCode ?: 0}",
                )
                throw retryException
            }
        }
    }

    /**
     * Same single-retry rule as getCurrentEntitlement but without diagnostics: a 401 from the
     * retry is thrown to the caller rather than refreshing again.
     */
    suspend fun getMyAccount(): ZunoAccountResponse {
        val currentSession = ZunoSessionStore.loadSession(appContext)
            ?: throw IllegalStateException("No authenticated ZUNO session.")

        return try {
            ZunoApiClient.getMyAccount(currentSession.accessToken)
        } catch (exception: ZunoApiException) {
            if (exception.statusCode != 401) throw exception
            val renewedSession = refreshSession()
            ZunoApiClient.getMyAccount(renewedSession.accessToken)
        }
    }

    /**
     * Same pattern as getMyAccount, returning the server's device list.
     */
    suspend fun getMyDevices(): List<ZunoDeviceInfo> {
        val currentSession = ZunoSessionStore.loadSession(appContext)
            ?: throw IllegalStateException("No authenticated ZUNO session.")

        return try {
            ZunoApiClient.getMyDevices(currentSession.accessToken)
        } catch (exception: ZunoApiException) {
            if (exception.statusCode != 401) throw exception
            val renewedSession = refreshSession()
            ZunoApiClient.getMyDevices(renewedSession.accessToken)
        }
    }

    /**
     * Goes through authenticatedSessionRequest, so the call is logged under its operation tag and,
     * with a non-null expectedSession, fails if the stored user, session or device no longer
     * match.
     */
    suspend fun getReceiveNewsPreference(
        expectedSession: ZunoStoredSession? = null
    ): Boolean {
        return authenticatedSessionRequest(
            operationTag = "receiveNews_get",
            expectedSession = expectedSession
        ) { accessToken ->
            getReceiveNewsPreferenceRequest(accessToken)
        }
    }

    /**
     * The returned Boolean is whatever setReceiveNewsPreferenceRequest returns, not the enabled
     * argument.
     */
    suspend fun setReceiveNewsPreference(
        enabled: Boolean,
        expectedSession: ZunoStoredSession? = null
    ): Boolean {
        return authenticatedSessionRequest(
            operationTag = "receiveNews_patch",
            expectedSession = expectedSession
        ) { accessToken ->
            setReceiveNewsPreferenceRequest(accessToken, enabled)
        }
    }

    /**
     * Uses the replaceable getProfileRequest, unlike the read-back in updateCurrentProfile and
     * completeCurrentOnboarding, which call ZunoApiClient.getProfile directly.
     */
    suspend fun getProfile(
        expectedSession: ZunoStoredSession? = null
    ): ZunoRemoteProfile {
        return authenticatedSessionRequest(
            operationTag = "profile_get",
            expectedSession = expectedSession
        ) { accessToken ->
            getProfileRequest(accessToken)
        }
    }

    /**
     * Writes the profile fields, then reads the profile back; each step may refresh once on 401.
     * When expectedSession is given, identity is checked before the write, after each successful
     * write, after any refresh and after the read, so a cleared or switched session throws
     * IllegalStateException instead of returning another account's profile.
     */
    suspend fun updateCurrentProfile(
        preferredName: String?,
        birthDate: String?,
        genderIdentity: String?,
        referralCode: String? = null,
        expectedSession: ZunoStoredSession? = null
    ): ZunoRemoteProfile {
        val originSession = ZunoSessionStore.loadSession(appContext)
            ?: throw IllegalStateException("No authenticated ZUNO session.")
        expectedSession.requireSameSession(originSession)

        // The profile is read back with whichever token the update succeeded with.
        val accessToken = try {
            ZunoApiClient.updateProfile(
                accessToken = originSession.accessToken,
                preferredName = preferredName,
                birthDate = birthDate,
                genderIdentity = genderIdentity,
                referralCode = referralCode
            )
            // Checked after the write returns: if the session changed meanwhile, the write has
            // already happened but its result is not used.
            expectedSession.requireSameSession(ZunoSessionStore.loadSession(appContext))
            originSession.accessToken
        } catch (exception: ZunoApiException) {
            // The write is repeated once with the renewed token; a second failure propagates.
            if (exception.statusCode != 401) throw exception
            val renewedSession = refreshSession()
            expectedSession.requireSameSession(renewedSession)
            ZunoApiClient.updateProfile(
                accessToken = renewedSession.accessToken,
                preferredName = preferredName,
                birthDate = birthDate,
                genderIdentity = genderIdentity,
                referralCode = referralCode
            )
            expectedSession.requireSameSession(ZunoSessionStore.loadSession(appContext))
            renewedSession.accessToken
        }
        // If the token the write used has expired by now, the read refreshes once more; the check
        // after it covers a change during the read.
        val profile = try {
            ZunoApiClient.getProfile(accessToken)
        } catch (exception: ZunoApiException) {
            if (exception.statusCode != 401) throw exception
            val renewedSession = refreshSession()
            expectedSession.requireSameSession(renewedSession)
            ZunoApiClient.getProfile(renewedSession.accessToken)
        }
        expectedSession.requireSameSession(ZunoSessionStore.loadSession(appContext))
        return profile
    }

    /**
     * Mirrors updateCurrentProfile but calls completeOnboarding, where name and birth date are
     * required and a null genderIdentity is sent as PREFER_NOT_TO_SAY.
     */
    suspend fun completeCurrentOnboarding(
        preferredName: String,
        birthDate: String,
        genderIdentity: String?,
        referralCode: String? = null,
        expectedSession: ZunoStoredSession? = null
    ): ZunoRemoteProfile {
        val originSession = ZunoSessionStore.loadSession(appContext)
            ?: throw IllegalStateException("No authenticated ZUNO session.")
        expectedSession.requireSameSession(originSession)

        // The profile is read back with whichever token the onboarding call succeeded with.
        val accessToken = try {
            ZunoApiClient.completeOnboarding(
                accessToken = originSession.accessToken,
                preferredName = preferredName,
                birthDate = birthDate,
                referralCode = referralCode,
                genderIdentity = genderIdentity ?: "PREFER_NOT_TO_SAY"
            )
            expectedSession.requireSameSession(ZunoSessionStore.loadSession(appContext))
            originSession.accessToken
        } catch (exception: ZunoApiException) {
            if (exception.statusCode != 401) throw exception
            val renewedSession = refreshSession()
            expectedSession.requireSameSession(renewedSession)
            ZunoApiClient.completeOnboarding(
                accessToken = renewedSession.accessToken,
                preferredName = preferredName,
                birthDate = birthDate,
                referralCode = referralCode,
                genderIdentity = genderIdentity ?: "PREFER_NOT_TO_SAY"
            )
            expectedSession.requireSameSession(ZunoSessionStore.loadSession(appContext))
            renewedSession.accessToken
        }
        val profile = try {
            ZunoApiClient.getProfile(accessToken)
        } catch (exception: ZunoApiException) {
            if (exception.statusCode != 401) throw exception
            val renewedSession = refreshSession()
            expectedSession.requireSameSession(renewedSession)
            ZunoApiClient.getProfile(renewedSession.accessToken)
        }
        expectedSession.requireSameSession(ZunoSessionStore.loadSession(appContext))
        return profile
    }

    /**
     * A null receiver means the caller asked for no check. Only userId, sessionId and deviceId are
     * compared, so a session whose tokens were refreshed still matches, while a null current
     * session or a different sign-in throws. Example: expected (u1, s1, d1) against current (u1,
     * s1, d1) with new tokens passes; against (u1, s2, d1) it throws.
     */
    private fun ZunoStoredSession?.requireSameSession(current: ZunoStoredSession?) {
        if (this == null) return
        if (
            current == null ||
            userId != current.userId ||
            sessionId != current.sessionId ||
            deviceId != current.deviceId
        ) {
            throw IllegalStateException("Profile request session changed.")
        }
    }

    /**
     * Makes at most two attempts, the second only after a 401 and a successful refresh, recording
     * a diagnostics event tagged with operationTag for each phase.
     */
    private suspend fun <T> authenticatedSessionRequest(
        operationTag: String,
        expectedSession: ZunoStoredSession? = null,
        request: suspend (String) -> T
    ): T {
        // A missing session or identity mismatch here throws before any event is recorded.
        val currentSession = ZunoSessionStore.loadSession(appContext)
            ?: throw IllegalStateException("No authenticated ZUNO session.")
        expectedSession.requireSameSession(currentSession)

        MelneMexPlaybackDiagnostics.record(
            event = "ACCOUNT_AUTH_REQUEST",
            detail = "operation=$operationTag phase=initial_request status=unknown"
        )
        // Cancellation is caught first and rethrown, because CancellationException is also an
        // Exception and would otherwise be logged as a failure by the last handler.
        return try {
            // A session-change IllegalStateException thrown after a successful first request falls
            // through to the last catch and is logged as a failed attempt 1.
            val response = request(currentSession.accessToken)
            expectedSession.requireSameSession(ZunoSessionStore.loadSession(appContext))
            MelneMexPlaybackDiagnostics.record(
                event = "ACCOUNT_AUTH_REQUEST",
                detail = "operation=$operationTag phase=success status=200 attempt=1"
            )
            response
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: ZunoApiException) {
            if (exception.statusCode != 401) {
                MelneMexPlaybackDiagnostics.record(
                    event = "ACCOUNT_AUTH_REQUEST",
                    detail = "operation=$operationTag phase=failed status=${exception.statusCode} attempt=1"
                )
                throw exception
            }

            MelneMexPlaybackDiagnostics.record(
                event = "ACCOUNT_AUTH_REQUEST",
                detail = "operation=$operationTag phase=refresh_required status=401 attempt=1"
            )
            // Refresh errors are logged as refresh_failed and rethrown; the two handlers differ
            // only in whether an HTTP status is known.
            val renewedSession = try {
                refreshSession()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (refreshException: ZunoApiException) {
                MelneMexPlaybackDiagnostics.record(
                    event = "ACCOUNT_AUTH_REQUEST",
                    detail = "operation=$operationTag phase=refresh_failed status=${refreshException.statusCode}"
                )
                throw refreshException
            } catch (refreshException: Exception) {
                MelneMexPlaybackDiagnostics.record(
                    event = "ACCOUNT_AUTH_REQUEST",
                    detail = "operation=$operationTag phase=refresh_failed status=unknown error=${refreshException::class.simpleName.orEmpty()}"
                )
                throw refreshException
            }
            // The renewed session must still belong to the expected identity before its token is
            // used.
            expectedSession.requireSameSession(renewedSession)
            MelneMexPlaybackDiagnostics.record(
                event = "ACCOUNT_AUTH_REQUEST",
                detail = "operation=$operationTag phase=retry status=unknown attempt=2"
            )
            // Exceptions thrown here leave the outer try from inside its ZunoApiException handler,
            // so the final catch never sees them and each failure is logged once.
            try {
                val response = request(renewedSession.accessToken)
                expectedSession.requireSameSession(ZunoSessionStore.loadSession(appContext))
                MelneMexPlaybackDiagnostics.record(
                    event = "ACCOUNT_AUTH_REQUEST",
                    detail = "operation=$operationTag phase=success status=200 attempt=2"
                )
                response
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (retryException: ZunoApiException) {
                MelneMexPlaybackDiagnostics.record(
                    event = "ACCOUNT_AUTH_REQUEST",
                    detail = "operation=$operationTag phase=failed status=${retryException.statusCode} attempt=2"
                )
                throw retryException
            } catch (retryException: Exception) {
                MelneMexPlaybackDiagnostics.record(
                    event = "ACCOUNT_AUTH_REQUEST",
                    detail = "operation=$operationTag phase=failed status=unknown attempt=2 error=${retryException::class.simpleName.orEmpty()}"
                )
                throw retryException
            }
        } catch (exception: Exception) {
            // Reached only for non-API, non-cancellation failures of the first attempt, such as
            // the identity check after it.
            MelneMexPlaybackDiagnostics.record(
                event = "ACCOUNT_AUTH_REQUEST",
                detail = "operation=$operationTag phase=failed status=unknown attempt=1 error=${exception::class.simpleName.orEmpty()}"
            )
            throw exception
        }
    }

    /**
     * The session is read before taking the lock and again inside it; if the two differ, another
     * caller finished a refresh in between and that session is returned without a network call.
     * Example: two requests both get 401 with session A; the first refreshes to A', and the
     * second, which read A before waiting, finds A' inside the lock and returns it.
     */
    suspend fun refreshSession(): ZunoStoredSession {
        val originSession = ZunoSessionStore.loadSession(appContext)
            ?: throw IllegalStateException("No authenticated ZUNO session.")
        return refreshMutex.withLock {
            MelneMexPlaybackDiagnostics.record(
                event = "PLAYBACK_SESSION_REFRESH",
                detail = "state=STARTED",
            )

            val currentSession = ZunoSessionStore.loadSession(appContext)
                ?: throw IllegalStateException("No authenticated ZUNO session.")
            // Another caller already refreshed the session while this one waited for the lock.
            if (currentSession != originSession) {
                MelneMexPlaybackDiagnostics.record(
                    event = "PLAYBACK_SESSION_REFRESH",
                    detail = "state=REUSED_CURRENT_SESSION",
                )
                return@withLock currentSession
            }

            try {
                // The refresh request runs while the lock is held, so other refreshes through this
                // mutex wait instead of sending the same refresh token at once.
                val refreshResponse = refreshSessionRequest(currentSession.refreshToken)

                // saveSessionIfCurrent receives currentSession as the expected session; when it
                // returns false, the method returns whatever is stored now instead of the new
                // tokens, or throws IllegalStateException if nothing is stored.
                val refreshed = ZunoSessionStore.saveSessionIfCurrent(
                    context = appContext,
                    expectedSession = currentSession,
                    accessToken = refreshResponse.tokens.accessToken,
                    refreshToken = refreshResponse.tokens.refreshToken,
                    accessExpiresInSeconds = refreshResponse.tokens.accessExpiresInSeconds,
                    refreshExpiresInSeconds = refreshResponse.tokens.refreshExpiresInSeconds
                )
                if (!refreshed) {
                    MelneMexPlaybackDiagnostics.record(
                        event = "PLAYBACK_SESSION_REFRESH",
                        detail = "state=REUSED_CURRENT_SESSION",
                    )
                    return@withLock ZunoSessionStore.loadSession(appContext)
                        ?: throw IllegalStateException("ZUNO session changed during refresh.")
                }

                val renewedSession = ZunoSessionStore.loadSession(appContext)
                    ?: throw IllegalStateException("Refreshed ZUNO session could not be loaded.")
                MelneMexPlaybackDiagnostics.record(
                    event = "PLAYBACK_SESSION_REFRESH",
                    detail = "state=SUCCEEDED",
                )
                renewedSession
            } catch (exception: ZunoApiException) {
                // Only the AUTH_INVALID_REFRESH error code removes the stored session, and only
                // through clearSessionIfCurrent with the session the refresh used; any other error
                // leaves it in place.
                if (exception.errorCode == "AUTH_INVALID_REFRESH") {
                    ZunoSessionStore.clearSessionIfCurrent(appContext, currentSession)
                }
                MelneMexPlaybackDiagnostics.record(
                    event = "PLAYBACK_SESSION_REFRESH",
                    detail = "state=FAILED errorClass=ZunoApiException httpStatus=${exception.statusCode} errorCode=${exception.errorCode.orEmpty()}",
                )
                throw exception
            } catch (exception: Exception) {
                MelneMexPlaybackDiagnostics.record(
                    event = "PLAYBACK_SESSION_REFRESH",
                    detail = "state=FAILED errorClass=${exception::class.simpleName.orEmpty()}",
                )
                throw exception
            }
        }
    }

    /**
     * With no stored session it just clears the store. Otherwise push-token unregistration and the
     * server logout are each attempted, runCatching swallows their failures, and the finally block
     * clears the session whatever happens.
     */
    suspend fun logout() {
        val session = ZunoSessionStore.loadSession(appContext)
        if (session == null) {
            ZunoSessionStore.clearSession(appContext)
            return
        }

        try {
            runCatching {
                // Unregistration runs first, while the session is still stored and before the
                // server logout call.
                ZunoPushTokenSync.unregister(appContext, session)
            }
            runCatching {
                ZunoApiClient.logout(session.accessToken)
            }
        } finally {
            ZunoSessionStore.clearSession(appContext)
        }
    }

    /**
     * Being in the companion object, the mutex is shared by every ZunoAuthRepository instance, so
     * refreshes from separate instances are serialized too.
     */
    private companion object {
        val refreshMutex = Mutex()
    }
}
