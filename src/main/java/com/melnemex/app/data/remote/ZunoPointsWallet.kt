/*
 * Holds a points balance, a coin balance that defaults to it, and a ledger.
 */
package com.melnemex.app.data.remote

data class ZunoPointsWallet(
  val balance: Int,
  val coinBalance: Int = balance,
  val coinValueCop: Int? = null,
  val approximateValueCop: Int? = null,
  val ledger: List<ZunoZumiTransaction> = emptyList(),
)
