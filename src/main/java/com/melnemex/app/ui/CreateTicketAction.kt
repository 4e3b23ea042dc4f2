/*
 * Submits a new support ticket from form fields held in Compose state holders. The busy flag
 * brackets the work: subject and body are trimmed before repository.create. On success the form is
 * cleared and closed, the returned ticket becomes the selection with an empty message list, and
 * refresh reloads the tickets. Any exception leaves the fields as typed and shows a fixed error
 * message.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoSupportMessage
import com.melnemex.app.data.remote.ZunoSupportTicket
import com.melnemex.app.data.repository.ZunoSupportRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun createTicketAction(
    busy: MutableState<Boolean>,
    newTicketError: MutableState<String?>,
    repository: ZunoSupportRepository,
    category: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    newTicket: MutableState<Boolean>,
    selected: MutableState<ZunoSupportTicket?>,
    detailMessages: MutableState<List<ZunoSupportMessage>>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    tickets: MutableState<List<ZunoSupportTicket>>,
    unreadCount: MutableState<Int>
) {
    busy.value = true
    newTicketError.value = null
    runCatching {
        val currentCategory  = category.value
        val currentSubject   = subject.value.trim()
        val currentBodyText  = body.value.trim()
        repository.create(
            currentCategory,
            currentSubject,
            currentBodyText
        )
    }.onSuccess { ticket ->
        subject.value        = ""
        body.value           = ""
        newTicket.value      = false
        selected.value       = ticket
        detailMessages.value = emptyList()
        refresh(scope, loading, error, repository, tickets, unreadCount)
    }.onFailure {
        newTicketError.value = "No pudimos crear la solicitud. Intenta nuevamente."
    }
    // Runs after either branch, so busy is released on success and on failure.
    busy.value = false
}
