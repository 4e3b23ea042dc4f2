/*
 * Runs the store, cart, order, history and wallet calls of ZunoApiClient with the saved session's
 * access token. Each public suspend method is one call through the private authorized helper,
 * which retries once after a token refresh on a 401. So the methods share only the session held by
 * ZunoSessionStore and the refresh path of ZunoAuthRepository. Separately, the id of one active
 * order is kept in a private preferences file: saveActiveOrderId writes it, activeOrderId reads it
 * and clearActiveOrderId removes it.
 */
package com.melnemex.app.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoApiException
import com.melnemex.app.data.remote.ZunoCommerceHistoryPage
import com.melnemex.app.data.remote.ZunoPlanPurchaseDetail
import com.melnemex.app.data.remote.ZunoPointsWallet
import com.melnemex.app.data.remote.ZunoStoreCartResponse
import com.melnemex.app.data.remote.ZunoStoreCategory
import com.melnemex.app.data.remote.ZunoStoreCheckoutQuote
import com.melnemex.app.data.remote.ZunoStoreDelivery
import com.melnemex.app.data.remote.ZunoStoreEligibility
import com.melnemex.app.data.remote.ZunoStoreHero
import com.melnemex.app.data.remote.ZunoStoreOrder
import com.melnemex.app.data.remote.ZunoStoreOrderRequestItem
import com.melnemex.app.data.remote.ZunoStoreProduct
import com.melnemex.app.data.remote.ZunoStoreRatingSummary
import java.util.UUID

class ZunoStoreRepository(context: Context) {
    private val appContext = context.applicationContext
    private val authRepository = ZunoAuthRepository(appContext)
    /**
     * orderPrefs holds at most one key, "activeOrderId", so each new save overwrites the id stored
     * earlier.
     */
    private val orderPrefs: SharedPreferences = appContext.getSharedPreferences("zuno_store_order_state", Context.MODE_PRIVATE)

    // Runs the request with the stored access token; on 401 refreshes the session once and retries.
    private suspend fun <T> authorized(request: suspend (String) -> T): T {
        // With no saved session, error throws IllegalStateException before any request is sent, so
        // every public network method needs a signed-in user.
        val session = ZunoSessionStore.loadSession(appContext) ?: error("Sesión no disponible")
        return try {
            request(session.accessToken)
        } catch (exception: ZunoApiException) {
            // Only status 401 leads to a refresh; other API errors, and exceptions that are not
            // ZunoApiException, reach the caller unchanged.
            if (exception.statusCode != 401) throw exception
            val refreshed = authRepository.refreshSession()
            // The retry runs outside the try, so a second failure, even another 401, reaches the
            // caller, as does any failure thrown by refreshSession.
            request(refreshed.accessToken)
        }
    }

    suspend fun products(): List<ZunoStoreProduct> = authorized { ZunoApiClient.storeProducts(it) }
    suspend fun categories(): List<ZunoStoreCategory> = authorized { ZunoApiClient.storeCategories(it) }
    suspend fun hero(): ZunoStoreHero? = authorized { ZunoApiClient.activeStoreHero(it) }
    suspend fun product(id: String): ZunoStoreProduct = authorized { ZunoApiClient.storeProduct(it, id) }
    /**
     * requestedCoins defaults to 0 here, whereas checkoutQuote and order default it to null and
     * pass that null on to the client.
     */
    suspend fun eligibility(id: String, requestedCoins: Int = 0): ZunoStoreEligibility =
        authorized { ZunoApiClient.storeEligibility(it, id, requestedCoins) }
    suspend fun checkoutQuote(items: List<ZunoStoreOrderRequestItem>, useCoins: Boolean, requestedCoins: Int? = null): ZunoStoreCheckoutQuote =
        authorized { ZunoApiClient.checkoutQuote(it, items, useCoins, requestedCoins) }
    suspend fun order(items: List<ZunoStoreOrderRequestItem>, delivery: ZunoStoreDelivery, useCoins: Boolean, requestedCoins: Int? = null): ZunoStoreOrder =
        authorized {
            // The id is built inside the lambda, so each attempt, including the retry after a
            // refresh, sends a fresh random UUID with the "mobile-" prefix.
            val requestId = "mobile-${UUID.randomUUID()}"
            ZunoApiClient.createStoreOrder(it, items, delivery, requestId, useCoins, requestedCoins)
        }
    suspend fun rate(productId: String, rating: Int): ZunoStoreRatingSummary =
        authorized { ZunoApiClient.setStoreRating(it, productId, rating) }
    suspend fun favorites(): List<ZunoStoreProduct> =
        authorized { ZunoApiClient.storeFavorites(it) }
    suspend fun favorite(productId: String, enabled: Boolean): Boolean =
        authorized { ZunoApiClient.setStoreFavorite(it, productId, enabled) }
    suspend fun cart(): ZunoStoreCartResponse = authorized { ZunoApiClient.storeCart(it) }
    suspend fun updateCart(productId: String, quantity: Int): ZunoStoreCartResponse =
        authorized { ZunoApiClient.updateStoreCartItem(it, productId, quantity) }
    suspend fun removeCartItem(productId: String): ZunoStoreCartResponse =
        authorized { ZunoApiClient.removeStoreCartItem(it, productId) }
    suspend fun clearCart(): ZunoStoreCartResponse = authorized { ZunoApiClient.clearStoreCart(it) }
    suspend fun reconcile(id: String): ZunoStoreOrder = authorized { ZunoApiClient.reconcileStoreOrder(it, id) }
    suspend fun orders(): List<ZunoStoreOrder> = authorized { ZunoApiClient.storeOrders(it) }
    suspend fun orderDetail(id: String): ZunoStoreOrder? = authorized { ZunoApiClient.storeOrder(it, id) }
    suspend fun retryPayment(id: String): ZunoStoreOrder = authorized { ZunoApiClient.retryStorePayment(it, id) }
    /**
     * By default this asks for page 1 with 25 entries, with "ALL" for both type and status.
     */
    suspend fun commerceHistory(type: String = "ALL", status: String = "ALL", page: Int = 1, limit: Int = 25): ZunoCommerceHistoryPage =
        authorized { ZunoApiClient.commerceHistory(it, type, status, page, limit) }
    suspend fun planPurchaseDetail(paymentId: String): ZunoPlanPurchaseDetail? =
        authorized { ZunoApiClient.planPurchaseDetail(it, paymentId) }
    suspend fun pointsWallet(): ZunoPointsWallet = authorized { ZunoApiClient.pointsWallet(it) }

    fun saveActiveOrderId(orderId: String) {
        // apply commits to disk in the background, but the new value is visible to activeOrderId
        // at once.
        orderPrefs.edit().putString("activeOrderId", orderId).apply()
    }

    /**
     * Returns null if no id was ever saved or after clearActiveOrderId.
     */
    fun activeOrderId(): String? = orderPrefs.getString("activeOrderId", null)

    fun clearActiveOrderId() {
        orderPrefs.edit().remove("activeOrderId").apply()
    }
}
