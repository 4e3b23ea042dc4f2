/*
 * Starts a checkout for a plan and reconciles a payment by id against the ZUNO API, each using the
 * access token from the stored session. Both methods repeat the same pattern inline: a 401
 * response triggers one session refresh and a single retry with the refreshed token, while other
 * errors are rethrown unchanged.
 */
package com.melnemex.app.data.repository

import android.content.Context
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoCheckoutResponse
import com.melnemex.app.data.remote.ZunoReconcileResponse

class ZunoPaymentsRepository(context: Context) {
    private val appContext = context.applicationContext
    private val authRepository = ZunoAuthRepository(appContext)

    suspend fun createCheckout(planId: String): ZunoCheckoutResponse {
        // A missing session fails at once with IllegalStateException, before any network call is
        // made.
        val session = ZunoSessionStore.loadSession(appContext)
            ?: error("No authenticated ZUNO session.")
        return runCatching {
            ZunoApiClient.createCheckout(session.accessToken, planId)
        }.getOrElse { error ->
            if (error is ZunoApiException && error.statusCode == 401) {
                // Only a ZunoApiException with status 401 reaches here; whatever the retry throws
                // goes straight to the caller.
                val refreshed = authRepository.refreshSession()
                ZunoApiClient.createCheckout(refreshed.accessToken, planId)
            } else {
                throw error
            }
        }
    }

    suspend fun reconcilePayment(paymentId: String): ZunoReconcileResponse {
        val session = ZunoSessionStore.loadSession(appContext)
            ?: error("No authenticated ZUNO session.")
        return runCatching {
            ZunoApiClient.reconcilePayment(session.accessToken, paymentId)
        }.getOrElse { error ->
            if (error is ZunoApiException && error.statusCode == 401) {
                val refreshed = authRepository.refreshSession()
                ZunoApiClient.reconcilePayment(refreshed.accessToken, paymentId)
            } else {
                throw error
            }
        }
    }
}
