/*
 * Wraps openPlans in a callback that takes no arguments and captures the scope, the state holders
 * and the repository, so the UI can pass it on as a click handler.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

import com.melnemex.app.data.remote.ZunoPlan
import com.melnemex.app.data.repository.ZunoPlansRepository

import kotlinx.coroutines.CoroutineScope

internal fun openPlansAction(
    scope: CoroutineScope,
    showPlans: MutableState<Boolean>,
    plans: MutableState<List<ZunoPlan>>,
    plansLoading: MutableState<Boolean>,
    plansError: MutableState<String?>,
    plansRepository: ZunoPlansRepository
): (() -> Unit) {
    // Each call of the returned lambda forwards the same captured arguments to openPlans.
    return {
        openPlans(
            scope = scope,
            showPlans = showPlans,
            plans = plans,
            plansLoading = plansLoading,
            plansError = plansError,
            plansRepository = plansRepository
        )
    }
}
