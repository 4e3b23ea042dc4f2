/*
 * Checks the entered one-time code against the stored challenge. Once the code is accepted, it
 * loads the entitlement and supplies a pending-payment reconciliation as the after-load step,
 * reusing the same screen state. Auth state goes to VERIFYING first. On failure it ends as ERROR
 * with a Spanish message; on success, any later state change is left to loadEntitlement.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.data.repository.ZunoPaymentsRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun verifyEmailOtpAndLoadEntitlement(
    screenScope: CoroutineScope,
    entitlementRequestGeneration: MutableState<Long>,
    authState: MutableState<ZunoProfileAuthState>,
    errorMessage: MutableState<String?>,
    authRepository: ZunoAuthRepository,
    challengeId: MutableState<String?>,
    code: MutableState<String>,
    context: Context,
    reconcileInProgress: MutableState<Boolean>,
    lastReconcileAttemptAt: MutableState<Long>,
    paymentsRepository: ZunoPaymentsRepository,
    purchaseMessage: MutableState<String?>,
    entitlement: MutableState<ZunoEntitlementResponse?>,
    onEntitlementRefreshed: (ZunoEntitlementResponse) -> Unit,
) {
    // Bumping the entitlement generation before verification gives any entitlement load begun
    // earlier an older value than the current one.
    entitlementRequestGeneration.value += 1L
    authState.value = ZunoProfileAuthState.VERIFYING
    errorMessage.value = null

    runCatching {
        // A null challengeId throws here inside runCatching, so it ends in the same ERROR branch
        // as a rejected code.
        authRepository.verifyEmailOtp(challengeId.value!!, code.value)
    }.onSuccess {
        // The reconciliation lambda is only built here. Whether and when it runs depends on
        // loadEntitlement invoking reconcileAfterLoad.
        loadEntitlement(
            context = context,
            scope = screenScope,
            entitlementRequestGeneration = entitlementRequestGeneration,
            authRepository = authRepository,
            onEntitlementRefreshed = onEntitlementRefreshed,
            entitlement = entitlement,
            errorMessage = errorMessage,
            authState = authState,
            auto = true,
            reconcileAfterLoad = {
                reconcilePendingPayment(
                    context = context,
                    scope = screenScope,
                    reconcileInProgress = reconcileInProgress,
                    lastReconcileAttemptAt = lastReconcileAttemptAt,
                    paymentsRepository = paymentsRepository,
                    purchaseMessage = purchaseMessage,
                    entitlement = entitlement,
                    entitlementRequestGeneration = entitlementRequestGeneration,
                    authRepository = authRepository,
                    onEntitlementRefreshed = onEntitlementRefreshed,
                    errorMessage = errorMessage,
                    authState = authState,
                )
            },
        )
    }.onFailure {
        errorMessage.value = "No pudimos verificar el código. Intenta nuevamente."
        authState.value = ZunoProfileAuthState.ERROR
    }
}
