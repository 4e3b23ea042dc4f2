/*
 * Submits a rating through the repository. On success it replaces the shown product with a copy
 * carrying the returned average, count and own rating; on failure only a message is set.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.repository.ZunoStoreRepository

internal suspend fun zunoStoreProductRate(
    repository: ZunoStoreRepository,
    product: ZunoStoreProduct,
    value: Int,
    productState: MutableState<ZunoStoreProduct?>,
    messageState: MutableState<String>,
    ratingBusyState: MutableState<Boolean>,
) {
    runCatching { repository.rate(product.id, value) }
        .onSuccess { summary ->
            productState.value = product.copy(
                ratingAverage = summary.ratingAverage,
                ratingCount = summary.ratingCount,
                myRating = summary.myRating,
            )
        }
        .onFailure { messageState.value = "No pudimos guardar tu calificación." }
    // This runs after either outcome, so the busy flag is cleared whether the request succeeded or
    // failed.
    ratingBusyState.value = false
}
