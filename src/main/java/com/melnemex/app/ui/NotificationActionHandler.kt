/*
 * Wraps openNotificationAction as a (String) -> Unit so it can be passed as a callback. It holds
 * the four navigation states and passes the same state objects, along with the action string, on
 * every call. It adds no logic of its own.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

internal class NotificationActionHandler(
    private val zunoSection: MutableState<String>,
    private val sectionBeforeNotifications: MutableState<String>,
    private val storeProductTarget: MutableState<String>,
    private val storeTarget: MutableState<String>
) : (String) -> Unit {
    override fun invoke(action: String) {
        openNotificationAction(
            zunoSection = zunoSection,
            sectionBeforeNotifications = sectionBeforeNotifications,
            storeProductTarget = storeProductTarget,
            storeTarget = storeTarget,
            action = action
        )
    }
}
