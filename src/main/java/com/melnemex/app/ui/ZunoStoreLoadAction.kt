/*
 * Bundles the store screen's state holders, repository and target into a no-argument callback, so
 * the store load can be started again without capturing them anew.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoPointsWallet
import com.melnemex.app.data.remote.ZunoStoreCartItem
import com.melnemex.app.data.remote.ZunoStoreCategory
import com.melnemex.app.data.remote.ZunoStoreHero
import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.repository.ZunoStoreRepository
import kotlinx.coroutines.CoroutineScope

class ZunoStoreLoadAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val repo: ZunoStoreRepository,
    private val target: String,
    private val products: MutableState<List<ZunoStoreProduct>>,
    private val categories: MutableState<List<ZunoStoreCategory>>,
    private val wallet: MutableState<ZunoPointsWallet>,
    private val hero: MutableState<ZunoStoreHero>,
    private val favorites: MutableState<Set<String>>,
    private val onReconcileCart: (List<ZunoStoreCartItem>) -> Unit,
    private val selectedCategory: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Each call passes the same captured arguments to loadZunoStore, so repeated calls load
        // into the same MutableState holders for the same target.
        loadZunoStore(scope, loading, error, repo, target, products, categories, wallet, hero, favorites, onReconcileCart, selectedCategory)
    }
}
