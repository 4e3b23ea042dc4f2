/*
 * Shows the signed-in account's notifications as a paged list, loaded through
 * ZunoNotificationsRepository, and swaps in a detail view while one is selected. The screen keeps
 * its state in remembered mutable values: load(reset) launches a coroutine that either replaces
 * the list with page 1 or appends the next page, removing duplicate ids. The detail view splits
 * the notification's actionKey into a type and a target to decide whether to offer an action
 * button. A row composable, a type-label mapper and two date formatters serve the list and detail
 * views. On Android 13 and later, the screen offers a button to request notification permission.
 */
package com.melnemex.app.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melnemex.app.R
import com.melnemex.app.data.remote.ZunoNotification
import com.melnemex.app.data.repository.ZunoNotificationsRepository
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Request code passed to requestPermissions; the system reports the user's answer back to the
 * activity under this same code.
 */
private const val NOTIFICATIONS_PERMISSION_REQUEST = 4101

/**
 * The list, loading flags and selection live in this composable's remembered state, so they
 * survive recomposition but reset when the screen leaves composition. onBack leaves the screen,
 * while onAction receives the raw actionKey of a notification opened in detail.
 */
@Composable
fun ZunoNotificationsScreen(context: Context, onBack: () -> Unit, onAction: (String?) -> Unit) {
    // Keyed on context, so the repository is recreated only when a different context is passed.
    val repository = remember(context) { ZunoNotificationsRepository(context) }
    val scope = rememberCoroutineScope()
    // Held as a State object, not only a delegate, so it can be handed whole to
    // zunoNotificationItemContent along with selectedState.
    val notificationsState = remember { mutableStateOf(emptyList<ZunoNotification>()) }
    var notifications by notificationsState
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    // page is the last page number the server reported and total is its overall item count;
    // together they decide whether "Cargar más" appears.
    var page by remember { mutableStateOf(1) }
    var total by remember { mutableStateOf(0) }
    val selectedState = remember { mutableStateOf<ZunoNotification?>(null) }
    var selected by selectedState

    // With reset = true, this requests page 1 and replaces the list; otherwise it requests page +
    // 1 and appends. Calls are not serialized, but the load-more button is disabled while
    // loadingMore is set.
    fun load(reset: Boolean) {
        scope.launch {
            if (reset) loading = true else loadingMore = true
            // Because failed drives its own branch below, a failed load-more hides the items
            // already loaded, and "Reintentar" then starts again from page 1.
            failed = false
            runCatching {
                // For example, after page 2 has loaded, a load-more asks for page 3.
                val nextPage = if (reset) 1 else page + 1
                repository.list(nextPage)
            }.onSuccess { result ->
                page = result.page
                total = result.total
                // distinctBy keeps the first occurrence, so an item that shows up again on a later
                // page keeps its earlier position. For example, [1,2,3] plus a page [3,4] gives
                // [1,2,3,4].
                notifications = if (reset) result.items else (notifications + result.items).distinctBy { it.id }
            }.onFailure { failed = true }
            // Both flags are cleared after success or failure, so the spinner and the disabled
            // button never stay stuck.
            loading = false
            loadingMore = false
        }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition.
    LaunchedEffect(Unit) { load(reset = true) }
    
    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF09070F)) {
        // A selected notification replaces the whole list, and its back button only clears the
        // selection instead of leaving the screen.
        selected?.let { notification ->
            NotificationDetail(
                notification = notification,
                onBack = { selected = null },
                onAction = onAction,
            )
        } ?: LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { TextButton(onClick = onBack) { Text("Volver") } }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Notificaciones", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                    Text("Avisos importantes de tu cuenta y tu membresía.", color = Color.White.copy(alpha = 0.68f))
                }
            }
            // POST_NOTIFICATIONS exists only from API 33. The grant is checked during composition,
            // so the button shows only while the permission is missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                item {
                    OutlinedButton(
                        onClick = {
                            val activity = context as? Activity ?: return@OutlinedButton
                            ActivityCompat.requestPermissions(
                                activity,
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                                NOTIFICATIONS_PERMISSION_REQUEST,
                            )
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Activar avisos en este dispositivo") }
                }
            }
            when {
                // Branch order matters: the spinner wins over the error, and the error wins over
                // the empty state.
                loading -> item { CircularProgressIndicator() }
                failed -> item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 38.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("No pudimos cargar tus notificaciones.", color = Color.White.copy(alpha = 0.78f))
                        Button(onClick = { load(reset = true) }) { Text("Reintentar") }
                    }
                }
                notifications.isEmpty() -> item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 38.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text("No tienes notificaciones", color = Color.White, fontWeight = FontWeight.Bold)
                        Text("Aquí verás tus avisos importantes.", color = Color.White.copy(alpha = 0.68f))
                    }
                }
                else -> {
                    // Items are keyed by id, and LazyColumn rejects duplicate keys; the distinctBy
                    // on append keeps appended pages unique.
                    items(
                        notifications.size,
                        key = { notifications[it].id },
                        itemContent = zunoNotificationItemContent(notifications, scope, repository, notificationsState, selectedState),
                    )
                    // For example, 20 loaded of a total of 45 shows the button; once all 45 are
                    // present, it disappears.
                    if (notifications.size < total) {
                        item {
                            OutlinedButton(onClick = { load(reset = false) }, enabled = !loadingMore, modifier = Modifier.fillMaxWidth()) {
                                Text(if (loadingMore) "Cargando..." else "Cargar más")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The actionKey is read as "TYPE:target". For example, " store_product:abc " trims to type
 * STORE_PRODUCT and target "abc", which gives "Ver producto". A product or category key with a
 * blank target gets no button, and any unknown type gets none either. The button passes the
 * original, untrimmed actionKey to onAction, not the parsed parts.
 */
@Composable
private fun NotificationDetail(notification: ZunoNotification, onBack: () -> Unit, onAction: (String?) -> Unit) {
    // A null key becomes empty, which yields an empty type and no action label.
    val actionKey = notification.actionKey?.trim().orEmpty()
    val actionType = actionKey.substringBefore(':').uppercase()
    // A key without a colon leaves the target empty, because substringAfter returns the given
    // default; the whole key then becomes the type.
    val actionTarget = actionKey.substringAfter(':', "").trim()
    val actionLabel = when (actionType) {
        "STORE_PRODUCT" -> if (actionTarget.isBlank()) null else "Ver producto"
        "STORE_CATEGORY" -> if (actionTarget.isBlank()) null else "Ver categoría"
        "STORE", "STORE_HOME" -> "Ir a Store"
        "HOME" -> "Abrir inicio"
        else -> null
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { TextButton(onClick = onBack) { Text("Volver") } }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Image(painter = painterResource(R.drawable.zuno_official_icon), contentDescription = "ZUNO", modifier = Modifier.size(64.dp))
                Text(
                    text = notificationTypeLabel(notification.type),
                    color = Color(0xFFBBA5FF),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(notification.title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                Text(notification.body, color = Color.White.copy(alpha = 0.82f), style = MaterialTheme.typography.bodyLarge)
                // The detail view shows the full date and time, and only when createdAt is
                // present.
                notification.createdAt?.let {
                    Text(formatNotificationDateTime(it), color = Color.White.copy(alpha = 0.55f), style = MaterialTheme.typography.bodySmall)
                }
                Text(
                    if (notification.unread) "No leída" else "Leída",
                    color = if (notification.unread) Color(0xFFBBA5FF) else Color.White.copy(alpha = 0.55f),
                    style = MaterialTheme.typography.labelMedium,
                )
                actionLabel?.let { label ->
                    Button(onClick = { onAction(notification.actionKey) }, modifier = Modifier.fillMaxWidth()) {
                        Text(label)
                    }
                }
            }
        }
    }
}

/**
 * A clickable card for one notification. Unread items get a slightly different background and a
 * purple dot at the trailing edge.
 */
@Composable
internal fun NotificationRow(notification: ZunoNotification, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (notification.unread) Color(0xFF21172F) else Color(0xFF1D172B),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Image(painter = painterResource(R.drawable.zuno_official_icon), contentDescription = "ZUNO", modifier = Modifier.size(36.dp))
            // weight(1f) gives the text column the remaining width, so the unread dot stays pinned
            // at the end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(
                        text = notificationTypeLabel(notification.type),
                        color = Color(0xFFBBA5FF),
                        style = MaterialTheme.typography.labelMedium,
                    )
                    notification.createdAt?.let {
                        Text(formatNotificationDate(it), color = Color.White.copy(alpha = 0.5f), style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Title and body are clipped to two and three lines here; the detail view shows
                // them in full.
                Text(notification.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(notification.body, color = Color.White.copy(alpha = 0.7f), maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            if (notification.unread) {
                Surface(modifier = Modifier.padding(top = 4.dp), shape = RoundedCornerShape(5.dp), color = Color(0xFF9B6BFF)) {
                    Box(modifier = Modifier.size(10.dp))
                }
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive; MEMBERSHIP and every unrecognized type both show "ZUNO".
 */
private fun notificationTypeLabel(type: String): String = when (type) {
    "MEMBERSHIP" -> "ZUNO"
    "ZUMI_REWARD" -> "Recompensa"
    "BIRTHDAY_REWARD" -> "Cumpleaños"
    "STORE_ORDER" -> "Store"
    else -> "ZUNO"
}

/**
 * Instant.parse needs an ISO-8601 instant with a zone designator. The value is shown in the
 * device's time zone with Spanish (Colombia) month abbreviations, so the day shown can differ from
 * the UTC day. If parsing fails, the first ten characters of the raw string are shown.
 */
private fun formatNotificationDate(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("d MMM yyyy", Locale("es", "CO"))
        .format(Instant.parse(value).atZone(ZoneId.systemDefault()))
}.getOrDefault(value.take(10))

/**
 * On failure this falls back to the date-only format, which parses again and, if that also fails,
 * shows the first ten raw characters.
 */
private fun formatNotificationDateTime(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a", Locale("es", "CO"))
        .format(Instant.parse(value).atZone(ZoneId.systemDefault()))
}.getOrDefault(formatNotificationDate(value))
