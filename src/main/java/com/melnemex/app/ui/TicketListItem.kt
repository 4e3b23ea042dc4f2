/*
 * Draws one ticket row in a lazy list and opens that ticket's detail when the row is clicked. The
 * class holds the ticket list together with the scope, repository and shared state holders that
 * TicketDetailOpener needs. The row composable therefore takes only an index and passes those
 * values through unchanged.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melnemex.app.data.remote.ZunoSupportMessage
import com.melnemex.app.data.remote.ZunoSupportTicket
import com.melnemex.app.data.repository.ZunoSupportRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Row of the ticket list; clicking it opens the ticket's detail.
 */
internal class TicketListItem(
    private val items: List<ZunoSupportTicket>,
    private val coroutineScope: CoroutineScope,
    private val repository: ZunoSupportRepository,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val detailMessages: androidx.compose.runtime.MutableState<List<ZunoSupportMessage>>,
    private val selected: androidx.compose.runtime.MutableState<ZunoSupportTicket?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
) {

    @Composable
    fun LazyItemScope.TicketListItem(index: Int) {
        // The index must be within items. The ticket is captured here, so the click handler opens
        // the same ticket this row draws.
        val ticket = items[index]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clickable {
                    // A fresh opener is built on each click and invoked at once with the shared
                    // scope, the state holders and this row's ticket.
                    TicketDetailOpener(
                        scope = coroutineScope,
                        busy = busy,
                        repository = repository,
                        ticket = ticket,
                        detailMessages = detailMessages,
                        selected = selected,
                        error = error,
                    )()
                },
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            TicketSummary(ticket)
        }
    }
}
