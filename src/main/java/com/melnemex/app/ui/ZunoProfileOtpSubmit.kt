/*
 * Drives one OTP verification attempt using Compose state holders shared with the profile screen.
 * The repository call runs inside runCatching. On success it clears the challenge and code,
 * signals the session change, then calls loadEntitlement with reconcilePendingPayment as its
 * trailing lambda. On failure it maps the error to a message, clears the code or the challenge
 * depending on the server's error code, and ends in ERROR.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.data.repository.ZunoPaymentsRepository
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Verifies the entered e-mail OTP; on success reloads the entitlement and then
 * reconciles any pending payment, on failure reports the error and resets the
 * code or challenge where the server rejected them.
 */
internal suspend fun submitEmailOtp(
    scope: CoroutineScope,
    authState: MutableState<ZunoProfileAuthState>,
    errorMessage: MutableState<String?>,
    authRepository: ZunoAuthRepository,
    enteredCode: String,
    challengeId: MutableState<String?>,
    onSessionChanged: () -> Unit,
    code: MutableState<String>,
    context: Context,
    reconcileInProgress: MutableState<Boolean>,
    lastReconcileAttemptAt: MutableState<Long>,
    paymentsRepository: ZunoPaymentsRepository,
    purchaseMessage: MutableState<String?>,
    entitlement: MutableState<ZunoEntitlementResponse?>,
    entitlementRequestGeneration: MutableState<Long>,
    onEntitlementRefreshed: (ZunoEntitlementResponse) -> Unit,
) {
    // Clears any earlier message before the request. On success, authState stays VERIFYING here
    // and is handed to loadEntitlement rather than set by this function.
    authState.value = ZunoProfileAuthState.VERIFYING
    errorMessage.value = null
    // runCatching also traps CancellationException from the suspending call, which is why
    // onFailure rethrows it before changing any state.
    runCatching {
        // A null challenge makes !! throw inside runCatching, so it takes the failure path and is
        // reported through otpErrorMessage.
        val id = challengeId.value!!
        authRepository.verifyEmailOtp(id, enteredCode)
    }
        .onSuccess {
            // The verified challenge and code are cleared, so neither can be submitted again.
            challengeId.value = null
            code.value = ""
            onSessionChanged()
            // auto = true is passed through, and the trailing lambda hands reconcilePendingPayment
            // to loadEntitlement, which decides when to run it.
            loadEntitlement(
                context = context,
                scope = scope,
                entitlementRequestGeneration = entitlementRequestGeneration,
                authRepository = authRepository,
                onEntitlementRefreshed = onEntitlementRefreshed,
                entitlement = entitlement,
                errorMessage = errorMessage,
                authState = authState,
                auto = true,
            ) {
                reconcilePendingPayment(
                    context = context,
                    scope = scope,
                    reconcileInProgress = reconcileInProgress,
                    lastReconcileAttemptAt = lastReconcileAttemptAt,
                    paymentsRepository = paymentsRepository,
                    authRepository = authRepository,
                    onEntitlementRefreshed = onEntitlementRefreshed,
                    entitlement = entitlement,
                    errorMessage = errorMessage,
                    authState = authState,
                    purchaseMessage = purchaseMessage,
                    entitlementRequestGeneration = entitlementRequestGeneration,
                )
            }
        }
        .onFailure { error ->
            if (error is CancellationException) throw error
            errorMessage.value = otpErrorMessage(error)
            // An invalid code clears only the input, and the challenge is kept so the user can try
            // again against it.
            if (error is ZunoApiException && error.errorCode == "OTP_INVALID") {
                code.value = ""
            }
            // These rejections concern the challenge itself (expired, used or locked), the account
            // or the device, so the challenge is dropped too and a new one must be requested.
            if (error is ZunoApiException && error.errorCode in setOf("OTP_EXPIRED_OR_USED", "OTP_TOO_MANY_ATTEMPTS", "DEVICE_OWNERSHIP_CONFLICT", "DEVICE_TRIAL_LIMIT_REACHED", "DEVICE_REVOKED", "USER_SUSPENDED", "EMAIL_ALREADY_IN_USE")) {
                challengeId.value = null
                code.value = ""
            }
            // ERROR is set last on every failure path, after the message and any resets.
            authState.value = ZunoProfileAuthState.ERROR
        }
}
