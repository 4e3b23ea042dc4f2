/*
 * Fixed support category codes and their Spanish display labels.
 */
package com.melnemex.app.data

object ZunoSupportCategories {
    val values: List<String> = listOf(
        "INSTALLATION",
        "ACCOUNT_ACCESS",
        "PLAYBACK",
        "SUBSCRIPTIONS_PAYMENTS",
        "REWARDS",
        "REFERRALS",
        "STORE",
        "REDEMPTIONS",
        "OTHER",
    )

    /**
     * Matching ignores case; any unknown or blank code shows as "Otros", the same label as OTHER.
     */
    fun label(category: String): String = when (category.uppercase()) {
        "INSTALLATION" -> "Instalación"
        "ACCOUNT_ACCESS" -> "Acceso a la cuenta"
        "PLAYBACK" -> "Reproducción"
        "SUBSCRIPTIONS_PAYMENTS" -> "Suscripciones y pagos"
        "REWARDS" -> "Puntos y recompensas"
        "REFERRALS" -> "Referidos"
        "STORE" -> "Tienda"
        "REDEMPTIONS" -> "Redenciones"
        else -> "Otros"
    }
}
