package com.melnemex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melnemex.app.R
import com.melnemex.app.data.ZunoBrandingStore
import com.melnemex.app.engine.GeckoMediaBridge
import com.melnemex.app.engine.GeckoMediaState
import com.melnemex.app.engine.MelneMexPlaybackContext
import com.melnemex.app.engine.MelneMexPlaybackDiagnostics
import com.melnemex.app.engine.MelneMexUiBridge
import kotlinx.coroutines.delay

/**
 * Fullscreen loading overlay shown while a new track is being prepared.
 *
 * Visibility rules:
 *  - Shows while [GeckoMediaState.transitioning] is true and the expected
 *    track has not been confirmed.
 *  - Shows when the expected videoId changes and differs from
 *    [MelneMexUiBridge.readyVideoId].
 *  - Shows when the media session becomes inactive without confirmation.
 *  - Hides once readyVideoId == expectedVideoId, playing = true and
 *    transitioning = false, re-checked after a short delay.
 *  - mediaId + generation are only tracked in the diagnostic log.
 *  - While content is unavailable, a message is shown instead of the image.
 */
@Composable
fun ZunoVideoLoadingOverlay(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered without keys, so the bitmap is loaded once for the lifetime of this composition.
    val loadingBitmap = remember { ZunoBrandingStore.playerLoadingBitmap(context) }
    // Initial snapshot only; later updates arrive through the listener below.
    val mediaState = remember { mutableStateOf(GeckoMediaBridge.state) }
    val expectedVideoId = remember {
        mutableStateOf(
            MelneMexPlaybackContext.current?.videoId?.trim().orEmpty(),
        )
    }
    val readyVideoId = remember {
        mutableStateOf(MelneMexUiBridge.readyVideoId.trim())
    }
    // Starts visible. Only the confirmation effect below ever sets this to false; the listeners
    // only show it.
    val isVisible = remember { mutableStateOf(true) }

    // ── Track readyVideoId reported by the UI bridge ─────────────────────────
    DisposableEffect(Unit) {
        val listener = object : MelneMexUiBridge.VideoReadyListener {
            override fun onVideoReady(videoId: String) {
                val trimmed = videoId.trim()
                val expected = MelneMexPlaybackContext.current?.videoId?.trim().orEmpty()
                // Both values are written together so the keyed effect below re-runs with a fresh
                // pair. The expected id is re-read because the context may have moved since the
                // last media event.
                readyVideoId.value = trimmed
                expectedVideoId.value = expected
                // Hiding is handled by the LaunchedEffect keyed on these values below
            }
        }
        MelneMexUiBridge.addVideoReadyListener(listener)
        onDispose { MelneMexUiBridge.removeVideoReadyListener(listener) }
    }

    // ── Track Gecko media state ──────────────────────────────────────────────
    DisposableEffect(Unit) {
        val listener = object : GeckoMediaBridge.Listener {
            override fun onMediaStateChanged(state: GeckoMediaState) {
                mediaState.value = state

                val expected = MelneMexPlaybackContext.current?.videoId?.trim().orEmpty()
                val expectedChanged = expected != expectedVideoId.value
                // Visibility is recomputed only when the expected id actually changes. Repeated
                // events for the same track leave an already hidden overlay alone unless the
                // checks below show it again.
                if (expectedChanged) {
                    expectedVideoId.value = expected
                    // New track expected: show immediately unless already confirmed
                    isVisible.value = expected.isEmpty() || readyVideoId.value != expected
                }

                // Show while transitioning and the track is not confirmed
                if (state.transitioning && (expected.isEmpty() || readyVideoId.value != expected)) {
                    // An empty expected id is treated as unconfirmed, so it also shows the
                    // overlay.
                    isVisible.value = true
                }

                // Inactive session without a confirmed track: show overlay
                if (!state.active && (expected.isEmpty() || readyVideoId.value != expected)) {
                    isVisible.value = true
                }

                // mediaId/generation are not used as transition signals, only logged.
            }
        }
        GeckoMediaBridge.addListener(listener)
        onDispose { GeckoMediaBridge.removeListener(listener) }
    }

    // ── Hide overlay when new track is confirmed ──────────────────────────────
    // Keyed on all relevant inputs so it re-evaluates whenever any changes.
    LaunchedEffect(
        expectedVideoId.value,
        readyVideoId.value,
        mediaState.value.playing,
        mediaState.value.transitioning,
    ) {
        val expected = expectedVideoId.value
        // An empty expected id never counts as confirmed, so the overlay cannot hide while no
        // track is known.
        if (expected.isNotEmpty() &&
            readyVideoId.value == expected &&
            mediaState.value.playing &&
            !mediaState.value.transitioning
        ) {
            // Waits 250 ms so a brief playing state does not hide the overlay early. If any key
            // changes meanwhile, this effect is cancelled and restarted, so the hide only follows
            // a stable state.
            delay(250L)
            // Re-check conditions after delay against the latest sources
            val current = MelneMexPlaybackContext.current?.videoId?.trim().orEmpty()
            val ready = MelneMexUiBridge.readyVideoId.trim()
            val latestState = GeckoMediaBridge.state
            // Re-reads the live sources rather than the captured state, so a track switch during
            // the delay keeps the overlay up.
            val stillValid = current.isNotEmpty() &&
                ready == current &&
                latestState.playing &&
                !latestState.transitioning
            if (stillValid) {
                isVisible.value = false
            }
        }
    }

    // ── Diagnostic log ────────────────────────────────────────────────────────
    LaunchedEffect(
        isVisible.value,
        expectedVideoId.value,
        readyVideoId.value,
        mediaState.value.mediaId,
        mediaState.value.generation,
        mediaState.value.playing,
        mediaState.value.transitioning,
    ) {
        // Records once per distinct combination of the keys, including the first composition.
        MelneMexPlaybackDiagnostics.record(
            "ZUMI_OVERLAY_STATE",
            buildString {
                append("visible=").append(isVisible.value)
                append(" expectedVideoId=").append(expectedVideoId.value)
                append(" readyVideoId=").append(readyVideoId.value)
                append(" mediaId=").append(mediaState.value.mediaId)
                append(" generation=").append(mediaState.value.generation)
                append(" playing=").append(mediaState.value.playing)
                append(" transitioning=").append(mediaState.value.transitioning)
            },
        )
    }

    // The reason's contents are ignored; any non-null reason gives the same fixed message.
    val contentUnavailableMessage = mediaState.value.contentUnavailableReason?.let {
        "Este contenido no está disponible. Selecciona otra pista."
    }

    // Always render something during unavailable state — don't gate on isVisible
    if (contentUnavailableMessage != null) {
        // Has no background and is drawn even when isVisible is false, so an unavailable track
        // stays reported after a hide.
        Box(
            modifier = modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = contentUnavailableMessage,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }

    // Only show loading image when not in unavailable state
    if (contentUnavailableMessage == null && isVisible.value) {
        // Exclusive with the unavailable box, so the caller's modifier is applied to only one box
        // at a time.
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color(0xFF031817)),
            contentAlignment = Alignment.Center,
        ) {
            // Falls back to the bundled drawable when no branding bitmap is available.
            if (loadingBitmap != null) {
                Image(
                    bitmap = loadingBitmap.asImageBitmap(),
                    contentDescription = "Zumi preparando tu música",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.zumi_preparing),
                    contentDescription = "Zumi preparando tu música",
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}
