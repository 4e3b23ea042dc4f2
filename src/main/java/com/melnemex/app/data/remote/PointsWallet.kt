/*
 * Loads the points wallet and its recent ledger from points/me, returning a single coin balance
 * together with the ledger entries.
 */
package com.melnemex.app.data.remote

import com.melnemex.app.data.remote.ZunoApiClient.orEmpty
import org.json.JSONObject

internal suspend fun pointsWalletIo(accessToken: String): ZunoPointsWallet {
    val json = ZunoApiClient.supportRequest(accessToken, "GET", "points/me", null)
    val wallet = json.optJSONObject("wallet")
    val recentLedger = json.optJSONObject("recentLedger")
    val transactions = recentLedger?.optJSONArray("items").orEmpty().mapNotNull { item ->
        val entry = item as? JSONObject ?: return@mapNotNull null
        ZunoZumiTransaction(
            direction = entry.optString("direction"),
            amount = entry.optInt("amount"),
            reason = entry.optString("reason").takeIf { it.isNotBlank() },
            createdAt = entry.optString("createdAt").takeIf { it.isNotBlank() }
        )
    }
    // The balance is looked up in order: balanceCoins, then coinBalance, then wallet.balance, then
    // 0. For example, a response with only wallet.balance 40 gives 40, and that value fills both
    // balance fields.
    val coins = json.optInt("balanceCoins", json.optInt("coinBalance", wallet?.optInt("balance", 0) ?: 0))
    return ZunoPointsWallet(
        balance = coins,
        coinBalance = coins,
        coinValueCop = json.takeIf { it.has("coinValueCop") }?.optInt("coinValueCop"),
        approximateValueCop = json.takeIf { it.has("approximateValueCop") }?.optInt("approximateValueCop"),
        ledger = transactions
    )
}
