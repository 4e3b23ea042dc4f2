/*
 * Exposes Gecko-driven media playback as a Media3 player on the main looper. The bridge pushes
 * GeckoMediaState snapshots into onMediaStateChanged, which stores them, logs when control fields
 * change and calls invalidateState so SimpleBasePlayer re-reads getState. getState builds a
 * one-item playlist from the latest snapshot and the continuation snapshot. Controller commands
 * arrive in the handle methods, which forward to GeckoEngine and return completed futures, so
 * reported state changes only when the bridge delivers a new snapshot. releaseAdapter unregisters
 * from the bridge before releasing the player.
 */
package com.melnemex.app.engine

import android.graphics.Bitmap
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicLong

class GeckoMediaPlayerAdapter : SimpleBasePlayer(
    Looper.getMainLooper()
), GeckoMediaBridge.Listener {
    companion object {
        /**
         * Shared by every instance, so each adapter gets a distinct, increasing id for
         * diagnostics.
         */
        private val ADAPTER_INSTANCE_IDS = AtomicLong(0L)
    }

    internal val diagnosticInstanceId = ADAPTER_INSTANCE_IDS.incrementAndGet()
    /**
     * Reading the bridge's current state at construction lets getState answer before any callback;
     * the creation event shows "unknown" for a blank media id or a generation of zero or less.
     */
    private var geckoState = GeckoMediaBridge.state.also { state ->
        MelneMexPlaybackDiagnostics.recordOnce(
            key = "adapter-created|$diagnosticInstanceId",
            event = "MEDIA3_ADAPTER_CREATED",
            details = "adapterInstanceId=$diagnosticInstanceId " +
                "bridgeMediaId=${state.mediaId.ifBlank { "unknown" }} " +
                "bridgeGeneration=${state.generation.takeIf { it > 0L } ?: "unknown"}"
        )
    }
    /**
     * Null until the first callback, so the first snapshot is always logged.
     */
    private var lastPublishedControlSignature: String? = null

    init {
        // The adapter stays registered from construction until releaseAdapter is called.
        GeckoMediaBridge.addListener(this)
    }

    override fun onMediaStateChanged(state: GeckoMediaState) {
        geckoState = state
        // Only control fields go into the signature, so position, title or artwork updates do not
        // log again; for example "song|3|true|false|true|false|false".
        val controlSignature = "${state.mediaId}|${state.generation}|" +
            "${state.requestedPlayWhenReady}|${state.playing}|" +
            "${state.commandPending}|${state.transitioning}|${state.durationReady}"
        if (controlSignature != lastPublishedControlSignature) {
            lastPublishedControlSignature = controlSignature
            MelneMexPlaybackDiagnostics.record(
                event = "MEDIA3_STATE_PUBLISHED",
                detail = "mediaId=${state.mediaId} generation=${state.generation} " +
                    "requestedPlayWhenReady=${state.requestedPlayWhenReady} " +
                    "actualIsPlaying=${state.playing} " +
                    "commandPending=${state.commandPending}"
            )
        }
        // Runs for every snapshot, even with an unchanged signature, so position and metadata
        // updates still reach controllers.
        invalidateState()
    }

    override fun getState(): State {
        // The command set is fixed whatever the state; next and previous are offered with a single
        // item because handleSeek maps them to the engine.
        val commands = Player.Commands.Builder()
            .add(Player.COMMAND_PLAY_PAUSE)
            .add(Player.COMMAND_STOP)
            .add(Player.COMMAND_GET_TIMELINE)
            .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
            .add(Player.COMMAND_GET_METADATA)
            .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_BACK)
            .add(Player.COMMAND_SEEK_FORWARD)
            .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            .build()

        val builder = State.Builder()
            .setAvailableCommands(commands)
            .setSeekBackIncrementMs(10_000L)
            .setSeekForwardIncrementMs(10_000L)

        val continuation = MelneMexPlaybackContinuation.snapshot()
        val currentContentUnavailable = !geckoState.active && !continuation.keepsPlaybackAlive
        // Inactive Gecko with no continuation keeping playback alive reports idle with no
        // playlist, except when ended, so a finished item still reports STATE_ENDED with its
        // metadata.
        if (currentContentUnavailable && !geckoState.ended) {
            return builder
                .setPlaybackState(Player.STATE_IDLE)
                .setPlayWhenReady(false, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .build()
        }

        // During a transition or continuation load, a placeholder replaces the previous item's
        // stale title.
        val title = when {
            geckoState.transitioning ||
                continuation.status == PlaybackContinuationStatus.AUTO_NEXT_TRANSITION ||
                continuation.status == PlaybackContinuationStatus.LOADING_NEXT ->
                "Cambiando…"
            else -> geckoState.title
        }
        // Artist text "null" in any casing, such as "NULL", becomes empty.
        val artist = geckoState.artist.takeUnless { value -> value.equals("null", ignoreCase = true) }.orEmpty()

        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .apply {
                geckoState.artwork?.let { artwork ->
                    val stream = ByteArrayOutputStream()
                    // Artwork is re-encoded as JPEG at quality 90 on every getState call.
                    artwork.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                    setArtworkData(stream.toByteArray(), MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                }
            }
            .build()

        val item = MediaItem.Builder()
            .setMediaId(geckoState.mediaId.ifBlank { "project-player-current" })
            .setMediaMetadata(metadata)
            .build()

        // The blank-id fallback matches the one on the MediaItem, so both carry the same id.
        val itemData = MediaItemData.Builder(geckoState.mediaId.ifBlank { "project-player-current" })
            .setMediaItem(item)
            .setDurationUs(
                if (geckoState.durationMs > 0L) geckoState.durationMs * 1000L
                else C.TIME_UNSET
            )
            .build()

        val resolvedPlaybackState = when {
            // Ended takes priority over a transition, which reports buffering; otherwise ready.
            geckoState.ended -> Player.STATE_ENDED
            geckoState.transitioning ||
                continuation.status == PlaybackContinuationStatus.AUTO_NEXT_TRANSITION ||
                continuation.status == PlaybackContinuationStatus.LOADING_NEXT ->
                Player.STATE_BUFFERING
            else -> Player.STATE_READY
        }

        return builder
            .setPlaylist(listOf(itemData))
            .setCurrentMediaItemIndex(0)
            .setPlaybackState(resolvedPlaybackState)
            .setPlayWhenReady(
                geckoState.requestedPlayWhenReady,
                Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
            )
            .setPlaybackSuppressionReason(
                if (geckoState.requestedPlayWhenReady &&
                    !geckoState.playing &&
                    !geckoState.transitioning &&
                    !geckoState.ended
                ) {
                    // Play was requested but Gecko has not reported actual playback yet.
                    Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS
                } else {
                    // With suppression set, Media3 reports isPlaying false while play is
                    // requested, matching Gecko's actual state.
                    Player.PLAYBACK_SUPPRESSION_REASON_NONE
                }
            )
            .setContentPositionMs(geckoState.positionMs)
            .build()
    }

    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        // No local state changes here; the new play/pause state appears only after the bridge
        // reports it.
        if (playWhenReady) GeckoEngine.playMedia() else GeckoEngine.pauseMedia()
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        // Stop only pauses; the idle state comes from a later snapshot, not from here.
        GeckoEngine.pauseMedia()
        return Futures.immediateVoidFuture()
    }

    override fun handleSeek(
        mediaItemIndex: Int,
        positionMs: Long,
        seekCommand: Int
    ): ListenableFuture<*> {
        when (seekCommand) {
            Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> GeckoEngine.nextMedia()
            Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> GeckoEngine.previousMedia()
            else -> {
                // Only index 0 exists; seek back and forward arrive here with positionMs already
                // computed from the 10-second increments, and TIME_UNSET is ignored.
                if (mediaItemIndex == 0 && positionMs != C.TIME_UNSET) {
                    GeckoEngine.seekMedia(positionMs)
                }
            }
        }
        return Futures.immediateVoidFuture()
    }

    fun releaseAdapter() {
        // Removing the listener first keeps bridge callbacks from invalidating a released player.
        GeckoMediaBridge.removeListener(this)
        release()
    }
}
