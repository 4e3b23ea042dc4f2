/*
 * Bundles the twelve values that reconcilePendingPayment needs into one object that is itself a
 * no-argument function. This lets the reconciliation be handed to any caller expecting () -> Unit.
 * Construction only stores references, so nothing runs until invoke is called. Every call repeats
 * the same forwarding.
 */
package com.melnemex.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoEntitlementResponse
import com.melnemex.app.data.repository.ZunoAuthRepository
import com.melnemex.app.data.repository.ZunoPaymentsRepository
import kotlinx.coroutines.CoroutineScope

// Runs the pending-payment reconciliation with the captured screen state.
internal class ReconcilePaymentAction(
    private val context: Context,
    private val scope: CoroutineScope,
    private val reconcileInProgress: MutableState<Boolean>,
    private val lastReconcileAttemptAt: MutableState<Long>,
    private val paymentsRepository: ZunoPaymentsRepository,
    private val purchaseMessage: MutableState<String?>,
    private val entitlement: MutableState<ZunoEntitlementResponse?>,
    private val entitlementRequestGeneration: MutableState<Long>,
    private val authRepository: ZunoAuthRepository,
    private val onEntitlementRefreshed: (ZunoEntitlementResponse) -> Unit,
    private val errorMessage: MutableState<String?>,
    private val authState: MutableState<ZunoProfileAuthState>,
) : () -> Unit {
    /**
     * Each argument is passed through by name, unchanged. Because the fields are MutableState
     * holders rather than their values, the call sees whatever they hold at invoke time, not at
     * construction.
     */
    override fun invoke() {
        reconcilePendingPayment(
            context = context,
            scope = scope,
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
    }
}
