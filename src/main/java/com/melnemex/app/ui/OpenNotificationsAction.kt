/*
 * Wraps openNotifications as a no-argument callback over the current section state and the stored
 * previous section.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun OpenNotificationsAction(zunoSection: MutableState<String>, sectionBeforeNotifications: MutableState<String>): () -> Unit = {
    openNotifications(zunoSection, sectionBeforeNotifications)
}
