/*
 * Builds each notification row for a lazy list, given the row index. Clicking a row selects that
 * notification. If the notification is unread, the click also marks it read in itemsState and asks
 * the repository to record this on the server.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.melnemex.app.data.remote.ZunoNotification
import com.melnemex.app.data.repository.ZunoNotificationsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun zunoNotificationItemContent(
    items: List<ZunoNotification>,
    scope: CoroutineScope,
    repo: ZunoNotificationsRepository,
    itemsState: MutableState<List<ZunoNotification>>,
    selectedState: MutableState<ZunoNotification?>,
): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val notification = items[index]
        // The handler is rebuilt only when notification, scope or repo changes; the two state
        // holders are not keys.
        val onClick = remember(notification, scope, repo) {
            {
                if (notification.unread) {
                    // Optimistic: mark as read locally, revert if the server call fails.
                    itemsState.value = itemsState.value.map { item ->
                        if (item.id == notification.id) item.copy(readAt = "read") else item
                    }
                    scope.launch {
                        // If markRead throws, only the entry with the same id is swapped back to
                        // the notification object captured when this row was composed.
                        runCatching { repo.markRead(notification.id) }.onFailure {
                            itemsState.value = itemsState.value.map { item ->
                                if (item.id == notification.id) notification else item
                            }
                        }
                    }
                }
                // The selection always shows the item as read. An existing readAt is kept, and a
                // null one becomes "read", even if markRead later fails.
                selectedState.value = notification.copy(readAt = notification.readAt ?: "read")
            }
        }
        NotificationRow(notification, onClick)
    }
}
