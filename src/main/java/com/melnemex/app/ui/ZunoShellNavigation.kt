package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the notifications section and remembers where the user came from, so its back action
 * returns there.
 */
internal fun openNotifications(zunoSection: MutableState<String>, sectionBeforeNotifications: MutableState<String>) {
    if (zunoSection.value != "NOTIFICATIONS") sectionBeforeNotifications.value = zunoSection.value
    zunoSection.value = "NOTIFICATIONS"
}

/**
 * Runs a notification's action key, "TYPE:target" with the type matched case-insensitively:
 * a store product or category, the store, or an app section. Anything else goes home.
 */
internal fun openNotificationAction(
    zunoSection: MutableState<String>,
    sectionBeforeNotifications: MutableState<String>,
    storeProductTarget: MutableState<String>,
    storeTarget: MutableState<String>,
    action: String,
) {
    val type = action.substringBefore(':').trim().uppercase()
    val target = action.substringAfter(':', "").trim()
    sectionBeforeNotifications.value = "HOME"
    zunoSection.value = when {
        type == "STORE_PRODUCT" && target.isNotEmpty() -> "STORE".also { storeProductTarget.value = target }
        type == "STORE_CATEGORY" && target.isNotEmpty() -> "STORE".also { storeTarget.value = target }
        type == "STORE" || type == "STORE_HOME" -> "STORE"
        type == "PROFILE" || type == "NOTIFICATIONS" -> type
        else -> "HOME"
    }
}
