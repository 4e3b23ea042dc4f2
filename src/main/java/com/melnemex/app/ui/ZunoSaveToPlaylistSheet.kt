/*
 * Shows a bottom sheet where the user can mark a history item as saved in the library, add it to
 * or remove it from user playlists, and create a new playlist that already holds it. The saved
 * flag and the playlist list are first read synchronously, so the sheet has content at once. A
 * LaunchedEffect then re-reads both after a library refresh. Each checkbox change and each
 * playlist creation runs in a coroutine scoped to this composable, and then refreshes the
 * repository and reassigns `playlists` so the rows and their counts update.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.ZunoUserPlaylist
import com.melnemex.app.data.repository.ZunoRepositoryProvider

import kotlinx.coroutines.launch

@Composable
fun ZunoSaveToPlaylistSheet(
    item: PlaybackHistoryItem,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // remember(context) keeps the same repository objects across recompositions and asks the
    // provider again only if the context changes.
    val library = remember(context) { ZunoRepositoryProvider.library(context) }
    val userPlaylistRepository = remember(context) { ZunoRepositoryProvider.userPlaylists(context) }
    val scope = rememberCoroutineScope()
    // Keyed on the repository, so the list is seeded again only if that object changes.
    var playlists by remember(userPlaylistRepository) { mutableStateOf(userPlaylistRepository.getPlaylists()) }
    // Keyed on videoId and library, so showing a different item re-reads its saved state instead
    // of keeping the previous one.
    var saved by remember(item.videoId, library) { mutableStateOf(library.isSaved(item.videoId)) }
    // The effect restarts, cancelling any earlier run, whenever videoId changes.
    LaunchedEffect(item.videoId) {
        // A failed refresh is ignored; the local state is re-read either way.
        runCatching { library.refresh() }
        saved = library.isSaved(item.videoId)
        playlists = userPlaylistRepository.getPlaylists()
    }
    var showCreateDialog by remember { mutableStateOf(false) }
    var createName by remember { mutableStateOf("") }
    var creating by remember { mutableStateOf(false) }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)) {
            Text("Guardar en…", style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Guardados", style = MaterialTheme.typography.bodyLarge)
                // The checkbox shows whatever toggleSaved returns rather than the requested value,
                // so it follows the library's result.
                Checkbox(checked = saved, onCheckedChange = { saved = library.toggleSaved(item) })
            }
            HorizontalDivider()
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Keying rows by playlist id keeps each row's identity stable when the whole list
                // is replaced after a refresh.
                items(playlists, key = { it.id }) { playlist ->
                    val inPlaylist = userPlaylistRepository.isItemInPlaylist(playlist.id, item.videoId)
                    ZunoPlaylistSelectorRow(
                        playlist = playlist,
                        checked = inPlaylist,
                        onCheckedChange = { checked ->
                            scope.launch {
                                // This coroutine belongs to rememberCoroutineScope, so it is
                                // cancelled if the sheet leaves composition before it finishes.
                                if (checked) userPlaylistRepository.addItemToPlaylistAsync(playlist.id, item) else userPlaylistRepository.removeItemFromPlaylistAsync(playlist.id, item.videoId)
                                // The refresh must come before getPlaylists, or the reassigned
                                // list could still hold the item counts from before the change.
                                userPlaylistRepository.refresh()
                                playlists = userPlaylistRepository.getPlaylists()
                            }
                        }
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            TextButton(
                onClick = { showCreateDialog = true },
                modifier = Modifier.fillMaxWidth()
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
                Text("Nueva lista")
            }
            Spacer(modifier = Modifier.height(20.dp))
        }
    }

    // The dialog is composed beside the sheet rather than inside it, and it only appears while the
    // flag is true.
    if (showCreateDialog) {
        AlertDialog(
            onDismissRequest = { showCreateDialog = false; createName = "" },
            confirmButton = {
                TextButton(
                    enabled = createName.isNotBlank() && !creating,
                    onClick = {
                        creating = true
                        scope.launch {
                            // A null result adds nothing and leaves the list as it was, yet the
                            // dialog still closes below.
                            val playlist = userPlaylistRepository.createPlaylistAsync(createName)
                            if (playlist != null) {
                                userPlaylistRepository.addItemToPlaylistAsync(playlist.id, item)
                                userPlaylistRepository.refresh()
                                playlists = userPlaylistRepository.getPlaylists()
                            }
                            // These resets run after both outcomes. Clearing `creating` re-enables
                            // the Crear button, which is disabled while a creation is in flight so
                            // a second tap cannot start another.
                            createName = ""
                            showCreateDialog = false
                            creating = false
                        }
                    }
                ) { Text("Crear") }
            },
            dismissButton = {
                TextButton(onClick = { createName = ""; showCreateDialog = false }) { Text("Cancelar") }
            },
            title = { Text("Nueva playlist") },
            text = {
                OutlinedTextField(
                    value = createName,
                    onValueChange = { createName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nombre") },
                    singleLine = true
                )
            }
        )
    }
}

@Composable
private fun ZunoPlaylistSelectorRow(
    playlist: ZunoUserPlaylist,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts the remaining width and pushes the checkbox to the end of the
        // row.
        Column(modifier = Modifier.weight(1f).padding(vertical = 10.dp)) {
            Text(playlist.name, style = MaterialTheme.typography.bodyLarge)
            // The count comes from the playlist snapshot passed in, so it changes only when the
            // caller reassigns its list after a refresh.
            Text(
                "${playlist.items.size} elementos",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
    }
}
