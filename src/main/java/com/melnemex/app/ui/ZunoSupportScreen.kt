/*
 * Builds the support screen as one composable that keeps all its UI state in remembered
 * MutableState holders and switches between a ticket list and a single-ticket conversation
 * depending on whether a ticket is selected. All network work goes through a ZunoSupportRepository
 * created once from the stored session's access token. Each call runs in the screen's coroutine
 * scope inside runCatching, so a failure becomes a Spanish message in the shared error state
 * instead of an exception. refresh reloads tickets and the unread count on first composition and
 * again when a conversation is closed. Two AlertDialogs, one for a new ticket and one for a
 * technical report, sit outside the list and are shown or hidden by boolean states.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melnemex.app.data.ZunoSupportCategories
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoSupportMessage
import com.melnemex.app.data.remote.ZunoSupportTicket
import com.melnemex.app.data.repository.ZunoSupportRepository
import com.melnemex.app.data.repository.ZunoTechnicalReportRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Short name for the holder of the fixed composable lambdas (labels and titles) that the buttons
 * and dialogs below take as content.
 */
private typealias SupportSingletons = ComposableSingletonsZunoSupportScreen

/**
 * Support: the user's tickets with their unread count, a new ticket, a ticket's messages and a
 * reply, and the technical report.
 */
@Composable
fun ZunoSupportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Loaded once and kept across recompositions; null means nobody is signed in, and that gates
    // the list actions and the initial load below.
    val session = remember { ZunoSessionStore.loadSession(context) }
    // orEmpty lets the repository be built even without a session, but the initial load and the
    // ticket actions below only run when session is non-null.
    val repository = remember { ZunoSupportRepository(session?.accessToken.orEmpty()) }
    val technicalReportRepository = remember { ZunoTechnicalReportRepository(context) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val tickets = remember { mutableStateOf(emptyList<ZunoSupportTicket>()) }
    val unreadCount = remember { mutableStateOf(0) }
    val selected = remember { mutableStateOf<ZunoSupportTicket?>(null) }
    val detailMessages = remember { mutableStateOf(emptyList<ZunoSupportMessage>()) }
    // busy is shared by the reply button and the new-ticket dialog and is also handed to
    // TicketListItem, so one action in flight disables the others.
    val busy = remember { mutableStateOf(false) }
    val newTicket = remember { mutableStateOf(false) }
    val newTicketError = remember { mutableStateOf<String?>(null) }
    // The picker starts on the first category; first() throws if ZunoSupportCategories.values is
    // empty.
    val category = remember { mutableStateOf(ZunoSupportCategories.values.first()) }
    val subject = remember { mutableStateOf("") }
    val body = remember { mutableStateOf("") }
    val reply = remember { mutableStateOf("") }
    val technicalReportDialog = remember { mutableStateOf(false) }
    val technicalDescription = remember { mutableStateOf("") }
    val technicalBusy = remember { mutableStateOf(false) }
    val technicalMessage = remember { mutableStateOf<String?>(null) }
    // This is rebuilt on every recomposition, but it only holds the remembered state objects, so
    // each instance reads and writes the same state.
    val reportSender = TechnicalReportSender(technicalBusy, technicalMessage, technicalReportRepository, technicalDescription, technicalReportDialog)

    // With the Unit key this runs once when the screen enters composition, not on each
    // recomposition; refresh then launches its own job in scope.
    LaunchedEffect(Unit) { if (session != null) refresh(scope, loading, error, repository, tickets, unreadCount) }

    // Read once per composition: a null value draws the list, and a non-null value draws the
    // conversation and is the ticket the reply lambda below captures.
    val ticket = selected.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (ticket == null) {
            item { TextButton(onClick = onBack, content = SupportSingletons.backLabel) }
            item {
                Text("Soporte", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text("${unreadCount.value} sin leer", color = Color.White.copy(alpha = 0.7f))
            }
            if (session == null) {
                item { Text("Inicia sesión para escribirle a soporte.", color = Color.White) }
            } else {
                item {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { newTicket.value = true }, content = SupportSingletons.newTicketLabel)
                        OutlinedButton(onClick = { technicalReportDialog.value = true }, content = SupportSingletons.technicalReportLabel)
                    }
                }
                // The technical report result is shown above the tickets, apart from the list
                // error state.
                technicalMessage.value?.let { item { Text(it, color = Color(0xFFFFC857)) } }
                if (loading.value) item { CircularProgressIndicator() }
                error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                val list = tickets.value
                // One helper object holds the state the rows need; with(row) lets each index call
                // its member TicketListItem.
                val row = TicketListItem(list, scope, repository, busy, detailMessages, selected, error)
                // Keys come from ticketId so rows keep their identity when refresh replaces the
                // list; LazyColumn throws if two tickets share an id.
                items(list.size, key = TicketKeyAt({ (it as ZunoSupportTicket).ticketId }, list), contentType = TicketContentTypeAt(TicketListNullContentType, list)) {
                    with(row) { TicketListItem(it) }
                }
            }
        } else {
            item {
                // Closing clears the selection and reloads, so the list shows statuses and the
                // unread count as they are after the visit.
                TextButton(onClick = {
                    selected.value = null
                    refresh(scope, loading, error, repository, tickets, unreadCount)
                }, content = SupportSingletons.closeLabel)
            }
            item { TicketSummary(ticket) }
            val messages = detailMessages.value
            val row = MessageListItem(messages)
            // Messages are keyed by messageId the same way, so a reloaded conversation reuses
            // matching rows.
            items(messages.size, key = MessageKeyAt({ (it as ZunoSupportMessage).messageId }, messages), contentType = MessageContentTypeAt(MessageListNullContentType, messages)) {
                with(row) { MessageListItem(it) }
            }
            item {
                OutlinedTextField(
                    value = reply.value,
                    onValueChange = { reply.value = it },
                    label = { Text("Tu respuesta") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = {
                        scope.launch {
                            // busy is raised before the calls and lowered after either outcome,
                            // because runCatching turns a thrown error into onFailure.
                            busy.value = true
                            // reply and detail run in sequence; if either throws, onFailure runs,
                            // the draft is kept and the messages stay as they were.
                            runCatching {
                                // The button is enabled only for non-blank text, so the trimmed
                                // reply is never empty.
                                repository.reply(ticket.ticketId, reply.value.trim())
                                repository.detail(ticket.ticketId)
                            }.onSuccess {
                                reply.value = ""
                                detailMessages.value = it.messages
                                // The ticket returned by detail replaces the selection, so the
                                // summary shows its new status and unread flag.
                                selected.value = it.ticket
                            }.onFailure { error.value = "No pudimos enviar tu respuesta." }
                            busy.value = false
                        }
                    },
                    enabled = reply.value.isNotBlank() && !busy.value,
                ) { SupportSingletons.replyLabel() }
                // The error is repeated here because the top-of-list error item is drawn only in
                // the list view.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }

    // The dialogs are drawn outside the LazyColumn, so they appear over whichever view is showing.
    if (newTicket.value) {
        AlertDialog(
            onDismissRequest = { newTicket.value = false },
            title = SupportSingletons.newTicketTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SupportCategoryDropdown(category.value, { category.value = it })
                    OutlinedTextField(value = subject.value, onValueChange = { subject.value = it }, label = SupportSingletons.subjectLabel)
                    OutlinedTextField(value = body.value, onValueChange = { body.value = it }, label = SupportSingletons.messageLabel)
                    newTicketError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Gets the form fields, the dialog flag, the detail states and every
                            // state refresh needs, all from one launched coroutine.
                            createTicketAction(
                                busy, newTicketError, repository, category, subject, body, newTicket, selected, detailMessages, scope,
                                loading, error, tickets, unreadCount,
                            )
                        }
                    },
                    enabled = !busy.value,
                    content = SupportSingletons.newTicketConfirmLabel,
                )
            },
            dismissButton = { TextButton(onClick = { newTicket.value = false }, content = SupportSingletons.cancelTicketLabel) },
        )
    }
    // The send button stays disabled while technicalBusy is true, so taps during a send do not
    // start a second one.
    if (technicalReportDialog.value) {
        AlertDialog(
            onDismissRequest = { technicalReportDialog.value = false },
            title = SupportSingletons.technicalReportTitle,
            text = {
                OutlinedTextField(
                    value = technicalDescription.value,
                    onValueChange = { technicalDescription.value = it },
                    label = SupportSingletons.optionalDescriptionLabel,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch { reportSender.send() } },
                    enabled = !technicalBusy.value,
                    content = SupportSingletons.sendLabel,
                )
            },
            dismissButton = { TextButton(onClick = { technicalReportDialog.value = false }, content = SupportSingletons.cancelReportLabel) },
        )
    }
}

/**
 * Ticket header: the subject takes the remaining width through weight(1f), a "Nuevo" tag is added
 * when the ticket is unread, and a second line joins number, category label and raw status with
 * middle dots.
 */
@Composable
internal fun TicketSummary(ticket: ZunoSupportTicket) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(ticket.subject, color = Color.White, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            if (ticket.unread) Text("Nuevo", color = Color(0xFFFFC857))
        }
        Text("${ticket.ticketNumber} · ${ZunoSupportCategories.label(ticket.category)} · ${ticket.status}", color = Color.White.copy(alpha = 0.7f))
    }
}

@Composable
internal fun MessageBubble(message: ZunoSupportMessage) {
    // Only a sender type equal to "USER" is drawn as the user's own bubble; any other value is
    // drawn as a support message.
    val mine = message.senderType == "USER"
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = if (mine) Color(0xFF1D3A37) else MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(if (mine) "Tú" else "Soporte ZUNO", color = Color.White.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
            Text(message.body, color = Color.White)
        }
    }
}

/** Loads the tickets and the unread count again. */
internal fun refresh(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: ZunoSupportRepository,
    tickets: MutableState<List<ZunoSupportTicket>>,
    unreadCount: MutableState<Int>,
) {
    // Both states change before the launch, so the spinner shows and any old error clears even
    // before the request starts.
    loading.value = true
    error.value = null
    scope.launch {
        // The list and the count are fetched one after the other; if either throws, neither state
        // changes and the old tickets stay on screen.
        runCatching { repository.list() to repository.unreadCount() }
            .onSuccess { (list, unread) ->
                tickets.value = list
                unreadCount.value = unread
            }
            .onFailure { error.value = "No pudimos cargar tus solicitudes." }
        // Runs after success or failure, so the spinner never stays up once the request ends.
        loading.value = false
    }
}
