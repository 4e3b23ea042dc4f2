/*
 * Wraps loadEligibility in a no-argument callback. Each call passes the same scope, repository and
 * state holders, so UI code can trigger a reload without holding them.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreEligibility
import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.repository.ZunoStoreRepository
import kotlinx.coroutines.CoroutineScope

internal fun zunoStoreProductEligibilityLoader(
    scope: CoroutineScope,
    productState: MutableState<ZunoStoreProduct?>,
    eligibilityError: MutableState<Throwable?>,
    repository: ZunoStoreRepository,
    quantity: MutableState<Int>,
    eligibility: MutableState<ZunoStoreEligibility?>,
): () -> Unit = {
    loadEligibility(
        scope,
        productState,
        eligibilityError,
        repository,
        quantity,
        eligibility,
    )
}
