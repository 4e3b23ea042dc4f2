/*
 * Keeps at most one pending payment in a dedicated preferences file. save overwrites the fields,
 * load rebuilds the payment or returns null when data is incomplete, and clear wipes the whole
 * file. All calls use the application context, so they share the same file.
 */
package com.melnemex.app.data.account

import android.content.Context

object ZunoPendingPaymentStore {

    private const val PREFERENCES_NAME = "zuno_pending_payment"

    fun save(context: Context, payment: ZunoPendingPayment) {
        val editor = context.applicationContext
            .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString("paymentId", payment.paymentId)
            .putString("planId", payment.planId)
            .putLong("startedAt", payment.startedAt)
            .putString("userId", payment.userId)
        val savedCheckoutUrl = payment.checkoutUrl
        // A blank URL removes the key so that an earlier payment's checkout link does not linger.
        if (savedCheckoutUrl.isNullOrBlank()) {
            editor.remove("checkoutUrl")
        } else {
            editor.putString("checkoutUrl", payment.checkoutUrl)
        }
        editor.apply()
    }

    fun load(context: Context): ZunoPendingPayment? {
        val prefs = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val paymentId = prefs.getString("paymentId", null) ?: return null
        val planId = prefs.getString("planId", null) ?: return null
        val userId = prefs.getString("userId", null) ?: return null
        val startedAt = prefs.getLong("startedAt", 0L)
        // A startedAt of 0, which is also the default when the key is absent, marks the record
        // invalid.
        if (startedAt <= 0L) return null
        // The URL is trimmed, and an empty result loads as null.
        val checkoutUrl = prefs.getString("checkoutUrl", null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        return ZunoPendingPayment(
            paymentId = paymentId,
            planId = planId,
            startedAt = startedAt,
            userId = userId,
            checkoutUrl = checkoutUrl,
        )
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }
}
