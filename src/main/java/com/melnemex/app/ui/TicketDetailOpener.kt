/*
 * Opens a ticket's detail view and can be passed wherever a no-argument callback is expected.
 * Calling it launches a coroutine in the given scope that loads the detail by ticket id. That
 * coroutine stores the messages and selected ticket, or sets an error text, with busy raised
 * around the load.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoSupportMessage
import com.melnemex.app.data.remote.ZunoSupportTicket
import com.melnemex.app.data.repository.ZunoSupportRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TicketDetailOpener(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val repository: ZunoSupportRepository,
    private val ticket: ZunoSupportTicket,
    private val detailMessages: MutableState<List<ZunoSupportMessage>>,
    private val selected: MutableState<ZunoSupportTicket?>,
    private val error: MutableState<String?>
) : () -> Unit {
    /**
     * Calling the object delegates here, so it can be handed to a click handler directly.
     */
    override fun invoke() {
        openTicketDetail()
    }

    fun openTicketDetail() {
        // Returns at once; the load runs later in the scope.
        scope.launch {
            busy.value = true
            runCatching { repository.detail(ticket.ticketId) }
                .onSuccess { detail ->
                    detailMessages.value = detail.messages
                    // The selection comes from the loaded detail rather than the ticket passed in.
                    selected.value = detail.ticket
                }
                .onFailure { error.value = "No se pudo abrir el ticket." }
            busy.value = false
        }
    }
}
