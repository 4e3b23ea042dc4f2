/*
 * Zero-argument action that passes its captured scope, loading and error states, repository and
 * product list to loadFavorites each time it runs, so callers can start a load holding nothing
 * else.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.repository.ZunoStoreRepository

import kotlinx.coroutines.CoroutineScope

internal class FavoritesLoadAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val repo: ZunoStoreRepository,
    private val products: MutableState<List<ZunoStoreProduct>>,
) : () -> Unit {
    override fun invoke() {
        loadFavorites(scope, loading, error, repo, products)
    }
}
