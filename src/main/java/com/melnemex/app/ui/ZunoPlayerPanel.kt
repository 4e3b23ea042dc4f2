/*
 * Renders the Gecko player UI: a full panel with title, artist, like/save buttons, seek slider and
 * transport buttons, plus a floating pill and a landscape bar that reuse the same transport row.
 * Each composable subscribes to GeckoMediaBridge in a DisposableEffect, copies each reported state
 * into Compose state, and unsubscribes on dispose. Between callbacks, a LaunchedEffect polls
 * GeckoMediaBridge.estimatedPositionMs every 250 ms while playing, so the slider moves smoothly.
 * User input goes back to GeckoEngine for seek, play, pause, previous and next, and to the library
 * repository for likes and saves.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melnemex.app.data.PlaybackHistoryItem
import com.melnemex.app.data.repository.ZunoRepositoryProvider
import com.melnemex.app.engine.GeckoEngine
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.GeckoMediaState
import com.melnemex.app.engine.MelneMexPlaybackContext
import com.melnemex.app.engine.MelneMexUiBridge
import kotlinx.coroutines.delay

/**
 * Panel del reproductor: título, artista, botones Me gusta / Guardar, barra de progreso
 * y controles de transporte del motor Gecko (`GeckoMediaBridge` + `GeckoEngine`).
 */
@Composable
fun ZunoPlayerPanel(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on context, so the repository is looked up again only when the context changes, not on
    // every recomposition.
    val repository = remember(context) { ZunoRepositoryProvider.library(context) }
    // Both flags are read once as starting values; the listeners registered below keep them
    // current afterwards.
    var isNetworkConnected by remember { mutableStateOf(ZunoConnectivityMonitor.isConnected()) }
    var isPlaybackStalled by remember { mutableStateOf(MelneMexUiBridge.isPlaybackStalled) }
    // The listener lives for as long as the panel is composed, and onDispose unregisters it so the
    // bridge stops writing into state that has left the composition.
    DisposableEffect(Unit) {
        val listener = MelneMexUiBridge.PlaybackStallListener { stalled -> isPlaybackStalled = stalled }
        MelneMexUiBridge.addPlaybackStallListener(listener)
        onDispose { MelneMexUiBridge.removePlaybackStallListener(listener) }
    }
    DisposableEffect(Unit) {
        val listener = ZunoConnectivityMonitor.Listener { value -> isNetworkConnected = value }
        ZunoConnectivityMonitor.addListener(listener)
        onDispose { ZunoConnectivityMonitor.removeListener(listener) }
    }
    // geckoItem is the item the like and save actions act on; while it is null, canMutate is false
    // and both buttons are disabled.
    var mediaState by remember { mutableStateOf(GeckoMediaBridge.state) }
    var geckoItem by remember { mutableStateOf(MelneMexPlaybackContext.current) }
    var isLiked by remember { mutableStateOf(false) }
    var isSaved by remember { mutableStateOf(false) }
    // A non-null value shows the save sheet; the Guardar button sets it and the sheet's dismiss
    // callback clears it.
    var pendingSaveItem by remember { mutableStateOf<PlaybackHistoryItem?>(null) }
    // This is kept apart from mediaState.positionMs so polling and slider drags can move the shown
    // position without waiting for a new bridge state.
    var displayedPositionMs by remember { mutableStateOf(GeckoMediaBridge.state.positionMs) }

    DisposableEffect(Unit) {
        val mediaListener = GeckoMediaBridge.Listener { state ->
            mediaState = state
            // Each state callback resets the shown position to the bridge's reported position,
            // replacing any value the polling loop had estimated.
            displayedPositionMs = GeckoMediaBridge.state.positionMs
            // The item is re-read from the playback context on every media callback, so metadata
            // and the videoId-keyed like/save lookup follow track changes.
            geckoItem = MelneMexPlaybackContext.current
        }
        // The bridge reports only the ready id; the item is the playback context's when it matches.
        val videoListener = MelneMexUiBridge.VideoReadyListener { videoId ->
            geckoItem = MelneMexPlaybackContext.current?.takeIf { it.videoId == videoId.trim() } ?: geckoItem
        }
        GeckoMediaBridge.addListener(mediaListener)
        MelneMexUiBridge.addVideoReadyListener(videoListener)
        onDispose {
            GeckoMediaBridge.removeListener(mediaListener)
            MelneMexUiBridge.removeVideoReadyListener(videoListener)
        }
    }

    // Me gusta / Guardado del ítem actual: se recalcula al cambiar de videoId.
    LaunchedEffect(geckoItem?.videoId) {
        // Trimming plus orEmpty makes a null item and a blank id take the same branch, which
        // clears both flags.
        val videoId = geckoItem?.videoId?.trim().orEmpty()
        if (videoId.isEmpty()) {
            isLiked = false
            isSaved = false
        } else {
            // Runs inside the effect's coroutine, so a new videoId cancels this lookup and starts
            // a fresh one.
            isLiked = repository.isLiked(videoId)
            isSaved = repository.isSaved(videoId)
        }
    }

    // Sin red o con la reproducción detenida no se interpola la posición; mientras suena
    // (y no está en transición) se refresca cada 250 ms desde la estimación de Gecko.
    LaunchedEffect(
        mediaState.playing,
        mediaState.durationMs,
        mediaState.transitioning,
        isNetworkConnected,
        isPlaybackStalled,
    ) {
        // When the effect returns here, the shown position stays frozen at its last value until
        // the next bridge callback; because connectivity and stall state are keys, recovering from
        // either restarts the loop.
        if (!isNetworkConnected || isPlaybackStalled) return@LaunchedEffect
        // The body runs once before the check, so even a paused or transitioning state gets one
        // fresh estimate before the loop stops.
        while (true) {
            displayedPositionMs = GeckoMediaBridge.estimatedPositionMs
            // playing and transitioning are also effect keys, so a change to either restarts the
            // effect, and this check only ends the current run.
            if (!mediaState.playing || mediaState.transitioning) break
            delay(250L)
        }
    }

    val accent = Color(0xFF8B5CF6)
    val subtleText = MaterialTheme.colorScheme.onSurfaceVariant

    // A negative duration is clamped to 0, and 0 is treated as unknown in every check below.
    val duration = mediaState.durationMs.coerceAtLeast(0)
    // With a known duration the position is clamped into range: for 200000 ms, a shown 205000
    // becomes 200000. With an unknown duration only the lower bound applies.
    val position = if (duration > 0L) {
        displayedPositionMs.coerceIn(0L, duration)
    } else {
        displayedPositionMs.coerceAtLeast(0L)
    }
    // For example, position 50000 with duration 200000 gives 0.25; an unknown duration pins the
    // slider at 0.
    val sliderValue = if (duration <= 0L) 0f else (position.toFloat() / duration).coerceIn(0f, 1f)
    // Like and save need a current item and no track transition in progress.
    val canMutate = geckoItem != null && !mediaState.transitioning

    // Ítem actual con título, artista, duración y posición refrescados desde el estado de Gecko.
    fun currentLibraryItem(
        duration: Long,
        position: Long,
    ): PlaybackHistoryItem? {
        // With no current item there is nothing to like or save, so both callers return early.
        val current = geckoItem ?: return null
        // A blank title or "Project Player" from Gecko is not used, and the stored item's title is
        // kept instead.
        val refreshedTitle = mediaState.title.usableTitle() ?: current.title
        // The artist falls back from Gecko to the stored item, skipping blank values and the
        // literal "null"; if neither is usable, the result is an empty string.
        val refreshedArtist = (mediaState.artist.usableArtist() ?: current.artist.usableArtist()).orEmpty()
        return current.copy(
            title = refreshedTitle,
            artist = refreshedArtist,
            durationMs = duration,
            positionMs = position,
            lastPlayedAt = System.currentTimeMillis(),
        )
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title falls back from the Gecko state, to the current item, to a fixed label.
        Text(
            text = mediaState.title.usableTitle() ?: geckoItem?.title ?: "Reproduciendo en ZUNO",
            fontWeight = FontWeight.Bold,
            modifier = Modifier.fillMaxWidth(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.titleLarge,
        )
        // Uses the same artist fallback as currentLibraryItem; the line and its spacer are omitted
        // when the artist is empty.
        val sub = (mediaState.artist.usableArtist() ?: geckoItem?.artist.usableArtist()).orEmpty()
        if (sub.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = sub,
                color = subtleText,
                modifier = Modifier.fillMaxWidth(),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(12.dp))

        // Botones Me gusta / Guardar del ítem actual.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The click handler uses the duration and position from the composition it was built
            // in; toggleLike's return value becomes the new liked state directly.
            TextButton(
                onClick = {
                    val item = currentLibraryItem(duration, position) ?: return@TextButton
                    isLiked = repository.toggleLike(item)
                },
                enabled = canMutate,
            ) {
                Text(
                    text = if (isLiked) "♥  Me gusta" else "♡  Me gusta",
                    color = if (isLiked) accent else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (isLiked) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            // Saving does not write here: it only opens the playlist sheet with a snapshot of the
            // item.
            TextButton(
                onClick = {
                    val item = currentLibraryItem(duration, position) ?: return@TextButton
                    pendingSaveItem = item
                },
                enabled = canMutate,
            ) {
                Text("⊕  Guardar")
            }
        }

        Spacer(Modifier.height(8.dp))

        // Seeking is allowed only while the engine is active, the duration is known and no
        // transition is in progress.
        Slider(
            value = sliderValue,
            onValueChange = { fraction ->
                if (duration > 0L) {
                    // Example: fraction 0.25 with duration 200000 seeks to 50000 ms; the shown
                    // position is set first, so the thumb does not snap back before Gecko reports
                    // the new state.
                    val target = (duration.toDouble() * fraction).toLong()
                    displayedPositionMs = target
                    GeckoEngine.seekMedia(target)
                }
            },
            enabled = mediaState.active && duration > 0L && !mediaState.transitioning,
            colors = SliderDefaults.colors(
                thumbColor = accent,
                activeTrackColor = accent,
            ),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // The elapsed time uses the clamped position, so it never passes the shown total.
            Text(formatZunoTime(position), color = subtleText, style = MaterialTheme.typography.bodySmall)
            // An unknown duration shows a dash instead of 0:00.
            Text(
                text = if (duration > 0L) formatZunoTime(duration) else "—",
                color = subtleText,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(20.dp))

        ZunoTransportControls(
            state = mediaState,
            accent = accent,
        )
        Spacer(Modifier.height(6.dp))
    }

    // The sheet is composed outside the Column, and only while an item is pending; on dismiss,
    // isSaved is re-read from the repository because the sheet may have changed it.
    pendingSaveItem?.let { item ->
        ZunoSaveToPlaylistSheet(
            item = item,
            onDismiss = {
                isSaved = repository.isSaved(item.videoId)
                pendingSaveItem = null
            },
        )
    }
}

/**
 * Null, blank and the exact string "Project Player" all count as having no title.
 */
private fun String?.usableTitle(): String? =
    this?.takeIf { it.isNotBlank() && it != "Project Player" }

/**
 * Null, blank, and the text "null" in any letter case all count as having no artist.
 */
private fun String?.usableArtist(): String? =
    this?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

/**
 * Controles de transporte (anterior / play-pausa / siguiente) del motor Gecko. Se atenúan
 * mientras el motor no está activo o está en transición.
 */
@Composable
private fun ZunoTransportControls(
    state: GeckoMediaState,
    accent: Color,
    modifier: Modifier = Modifier,
) {
    // También cuenta como reproduciendo si se pidió play y el comando sigue pendiente.
    val visiblyPlaying = state.playing || (state.requestedPlayWhenReady && state.commandPending)
    // The dimmed alpha uses the same condition that disables the buttons below.
    val controlsAlpha = if (state.active && !state.transitioning) 1f else 0.35f
    Row(
        modifier = modifier
            .fillMaxWidth()
            .alpha(controlsAlpha),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { GeckoEngine.previousMedia() }, enabled = state.active && !state.transitioning) {
            Text("⏮", style = MaterialTheme.typography.headlineMedium)
        }
        // The action follows visiblyPlaying, so a second tap while a play command is still pending
        // sends pause, not another play.
        IconButton(
            onClick = {
                if (visiblyPlaying) GeckoEngine.pauseMedia() else GeckoEngine.playMedia()
            },
            enabled = state.active && !state.transitioning,
        ) {
            Text(
                text = if (visiblyPlaying) "❚❚" else "▶",
                color = accent,
                style = MaterialTheme.typography.headlineLarge,
            )
        }
        IconButton(onClick = { GeckoEngine.nextMedia() }, enabled = state.active && !state.transitioning) {
            Text("⏭", style = MaterialTheme.typography.headlineMedium)
        }
    }
}

/**
 * Pastilla flotante con los controles de transporte del motor Gecko.
 */
@Composable
fun ZunoFloatingTransportControls(modifier: Modifier = Modifier) {
    // This subscription is separate from the panel's, so the pill stays current even when the
    // panel is not composed.
    var mediaState by remember { mutableStateOf(GeckoMediaBridge.state) }
    DisposableEffect(Unit) {
        val listener = GeckoMediaBridge.Listener { state -> mediaState = state }
        GeckoMediaBridge.addListener(listener)
        onDispose { GeckoMediaBridge.removeListener(listener) }
    }
    val accent = Color(0xFF8B5CF6)
    // The leading 0xCC alpha byte makes the pill semi-transparent over the content behind it.
    val pillColor = Color(0xCC0F2A24)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(32.dp),
        color = pillColor,
        shadowElevation = 8.dp,
    ) {
        ZunoTransportControls(
            state = mediaState,
            accent = accent,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
        )
    }
}

/**
 * Controles para orientación horizontal: barra de progreso, tiempos y transporte del
 * motor Gecko sobre una pastilla semitransparente.
 */
@Composable
fun ZunoLandscapeControls(modifier: Modifier = Modifier) {
    var mediaState by remember { mutableStateOf(GeckoMediaBridge.state) }
    var displayedPositionMs by remember { mutableStateOf(GeckoMediaBridge.state.positionMs) }
    DisposableEffect(Unit) {
        // Unlike the panel, this listener takes the position from the state passed to the
        // callback.
        val listener = GeckoMediaBridge.Listener { state ->
            mediaState = state
            displayedPositionMs = state.positionMs
        }
        GeckoMediaBridge.addListener(listener)
        onDispose { GeckoMediaBridge.removeListener(listener) }
    }
    // Polls the same way as the panel, except there is no connectivity or stall check, so polling
    // continues while offline or stalled.
    LaunchedEffect(mediaState.playing, mediaState.durationMs, mediaState.transitioning) {
        while (true) {
            displayedPositionMs = GeckoMediaBridge.estimatedPositionMs
            if (!mediaState.playing || mediaState.transitioning) break
            delay(250L)
        }
    }

    val accent = Color(0xFF8B5CF6)
    val timeColor = Color.White.copy(alpha = 0.85f)
    val duration = mediaState.durationMs.coerceAtLeast(0)
    val position = if (duration > 0L) {
        displayedPositionMs.coerceIn(0L, duration)
    } else {
        displayedPositionMs.coerceAtLeast(0L)
    }
    val sliderValue = if (duration <= 0L) 0f else (position.toFloat() / duration).coerceIn(0f, 1f)

    val pillColor = Color(0xCC0F2A24)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(24.dp),
        color = pillColor,
        shadowElevation = 8.dp,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Slider(
                value = sliderValue,
                onValueChange = { frac ->
                    if (duration > 0L) {
                        // Same mapping as the panel: the fraction times the duration gives the
                        // target in milliseconds, and the shown position is updated before the
                        // seek.
                        val target = (duration.toDouble() * frac).toLong()
                        displayedPositionMs = target
                        GeckoEngine.seekMedia(target)
                    }
                },
                enabled = mediaState.active && duration > 0L && !mediaState.transitioning,
                colors = SliderDefaults.colors(
                    thumbColor = accent,
                    activeTrackColor = accent,
                ),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(formatZunoTime(position), color = timeColor, style = MaterialTheme.typography.bodySmall)
                // There is no dash fallback here, so an unknown duration is shown as 0:00.
                Text(formatZunoTime(duration), color = timeColor, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(2.dp))
            ZunoTransportControls(state = mediaState, accent = accent)
        }
    }
}

/**
 * Negative input is clamped to 0 and shown as 0:00; sub-second remainders are truncated, not
 * rounded.
 */
private fun formatZunoTime(milliseconds: Long): String {
    val totalSeconds = (milliseconds.coerceAtLeast(0L) / 1000L)
    // Example: 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, shown as
    // 1:02:05.
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    // The hours field appears only from one hour up; 125000 ms is shown as 2:05, with the minutes
    // not zero-padded.
    return if (hours > 0L) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%d:%02d".format(minutes, seconds)
    }
}
