/*
 * Blocks checkout for the QA application id and picks the payment message by whether the
 * entitlement already shows a paid plan.
 */
package com.melnemex.app.data.remote

internal const val ZUNO_QA_APPLICATION_ID = "com.melnemex.app.qa"
internal const val ZUNO_QA_PURCHASE_UNAVAILABLE_MESSAGE =
    "Las compras no están disponibles en QA."

internal fun shouldStartZunoCheckout(applicationId: String): Boolean =
    applicationId != ZUNO_QA_APPLICATION_ID

/**
 * A null entitlement, summary or hasPaidPlan gives the pending confirmation message.
 */
internal fun zunoPurchaseConfirmationMessage(entitlement: ZunoEntitlementResponse?): String =
    if (entitlement?.subscriptionSummary?.hasPaidPlan == true) {
        "Pago confirmado. Tu acceso ZUNO fue actualizado."
    } else {
        "Pago recibido. Estamos confirmando tu acceso con ZUNO."
    }
