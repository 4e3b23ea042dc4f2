/*
 * Holds one process-wide snapshot of Gecko media playback and publishes each change to registered
 * listeners. Most mutating calls are gated by a playback identity (mediaId plus generation):
 * beginIdentity installs a fresh state for a new identity, and later calls that carry a different
 * identity are rejected. Play and pause intents go through MelneMexPlaybackCommandState.
 * requestPlayIntent records a request and returns its sequence, and confirmPlayState,
 * observeActualPause or timeoutPlayIntent later settle it. update is the common write path; it
 * also re-anchors a position and realtime pair that estimatedPositionMs extrapolates from without
 * taking the monitor.
 */
package com.melnemex.app.engine

import android.graphics.Bitmap
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArraySet

object GeckoMediaBridge {
    /**
     * A copy-on-write set lets listeners be added or removed while a change is being delivered,
     * and a listener added twice is notified only once per change.
     */
    private val listeners = CopyOnWriteArraySet<Listener>()
    /**
     * The state is replaced as a whole, never mutated in place; it is volatile so that
     * unsynchronized readers (state, estimatedPositionMs, canConfirmPlayState) see the latest
     * published copy.
     */
    @Volatile private var currentState = GeckoMediaState()
    private val commandState = MelneMexPlaybackCommandState()
    /**
     * The anchor pair holds the position at the last re-anchor and the elapsedRealtime of that
     * moment; update rewrites both, and beginIdentity and reset set them back to zero and now.
     */
    @Volatile private var anchorPositionMs: Long = 0L
    @Volatile private var anchorRealtimeMs: Long = SystemClock.elapsedRealtime()
    /**
     * Zero means no real position has been seen since the last beginIdentity or reset, and
     * hasRecentRealPosition reads 0 as none.
     */
    @Volatile private var lastRealPositionRealtimeMs: Long = 0L

    val state: GeckoMediaState
        get() = currentState

    /**
     * This must run before any other identity-bound call for the identity, since those calls
     * compare against the mediaId and generation installed here.
     */
    @Synchronized
    internal fun beginIdentity(
        identity: MelneMexPlaybackGeneration,
        title: String?,
        artist: String?,
        artwork: Bitmap? = null
    ) {
        commandState.initialize(true)
        val cleanTitle = title?.trim().orEmpty()
        val cleanArtist = artist?.trim().orEmpty()
        // A blank or null title becomes the placeholder, and an artist that is blank or the text
        // "null" in any case becomes empty, so "  NULL " gives "".
        currentState = GeckoMediaState.forNewPlayback(
            mediaId = identity.mediaId,
            generation = identity.id,
            title = if (cleanTitle.isBlank()) "Cargando…" else cleanTitle,
            artist = cleanArtist.takeIf { it.isNotBlank() && !it.equals("null", true) } ?: "",
            artwork = artwork
        )
        // The position anchor is reset so that estimatedPositionMs for the new identity counts
        // from 0, starting now.
        anchorPositionMs = 0L
        anchorRealtimeMs = SystemClock.elapsedRealtime()
        lastRealPositionRealtimeMs = 0L
        MelneMexPlaybackDiagnostics.record(
            "ACTIVE_SNAPSHOT_STARTED",
            "mediaId=${identity.mediaId} generation=${identity.id}"
        )
        // Listeners are notified directly instead of through update, so the new state is published
        // even when it equals the old one.
        listeners.forEach { it.onMediaStateChanged(currentState) }
    }

    /** Marks the playback owned by the given identity as terminal. */
    @Synchronized
    internal fun markTerminal(identity: MelneMexPlaybackGeneration): Boolean {
        return updateForIdentity(identity, staleEvent = "TERMINAL") { state ->
            state.copy(
                playing = false,
                requestedPlayWhenReady = false,
                commandPending = false,
                transitioning = false,
                ended = true
            )
        }
    }

    /** Marks the content of the given identity as unavailable, keeping a shortened reason. */
    @Synchronized
    internal fun markContentUnavailable(
        identity: MelneMexPlaybackGeneration,
        reason: String
    ): Boolean {
        // Only the first 48 characters of reason are kept, so a 60-character reason is stored as
        // its first 48.
        return updateForIdentity(identity, staleEvent = "CONTENT_UNAVAILABLE") { state ->
            state.copy(
                playing = false,
                requestedPlayWhenReady = false,
                commandPending = false,
                transitioning = false,
                ended = true,
                contentUnavailableReason = reason.take(48)
            )
        }
    }

    /** Records a user play/pause intent before the native player confirms the new state. */
    @Synchronized
    internal fun requestPlayIntent(
        identity: MelneMexPlaybackGeneration,
        playWhenReady: Boolean
    ): Long? {
        val current = currentState
        // A different identity returns null with no diagnostic, and commandState is not touched.
        if (current.mediaId != identity.mediaId || current.generation != identity.id) return null
        // The returned sequence is the value a caller later passes to timeoutPlayIntent.
        val snapshot = commandState.request(playWhenReady)
        // Only the requested side changes here; playing keeps the last confirmed value until a
        // confirmation or timeout.
        update { state ->
            state.copy(
                requestedPlayWhenReady = snapshot.requestedPlayWhenReady,
                commandSequence = snapshot.sequence,
                commandPending = snapshot.pending,
            )
        }
        MelneMexPlaybackDiagnostics.record(
            "PLAY_INTENT_CHANGED",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=${snapshot.sequence} " +
                "requestedPlayWhenReady=$playWhenReady actualIsPlaying=${current.playing}"
        )
        return snapshot.sequence
    }

    /** Confirms only the latest authoritative native state change for the active media generation. */
    @Synchronized
    internal fun confirmPlayState(
        identity: MelneMexPlaybackGeneration,
        isPlaying: Boolean,
        source: String
    ): Boolean {
        val current = currentState
        // The identity check comes before commandState.confirm, so a callback for another identity
        // never reaches the command bookkeeping.
        if (current.mediaId != identity.mediaId || current.generation != identity.id) return false
        val snapshot = commandState.confirm(isPlaying)
        // A null snapshot means commandState rejected this confirmation; it is logged with the
        // current sequence and the state is left as it is.
        if (snapshot == null) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_CONTROL_CALLBACK_IGNORED",
                "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=${current.commandSequence} " +
                    "requestedPlayWhenReady=${current.requestedPlayWhenReady} actualIsPlaying=$isPlaying source=$source"
            )
            return false
        }
        // commandPending is cleared whatever the snapshot says.
        update { state ->
            state.copy(
                playing = snapshot.actualIsPlaying,
                requestedPlayWhenReady = snapshot.requestedPlayWhenReady,
                commandSequence = snapshot.sequence,
                commandPending = false,
            )
        }
        MelneMexPlaybackDiagnostics.record(
            if (isPlaying) "PLAY_CONFIRMED" else "PAUSE_CONFIRMED",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=${snapshot.sequence} " +
                "requestedPlayWhenReady=${snapshot.requestedPlayWhenReady} actualIsPlaying=$isPlaying source=$source"
        )
        MelneMexPlaybackDiagnostics.record(
            "PLAY_STATE_RECONCILED",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=${snapshot.sequence} " +
                "requestedPlayWhenReady=${snapshot.requestedPlayWhenReady} actualIsPlaying=$isPlaying"
        )
        MelneMexPlaybackDiagnostics.record(
            if (isPlaying) "AUDIO_PIPELINE_RESUMED" else "AUDIO_PIPELINE_PAUSED",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=${snapshot.sequence}"
        )
        return true
    }

    /**
     * Records a native pause observed outside the generation-bound user command flow.
     *
     * The observed pause is authoritative and is applied to the state immediately.
     */
    internal fun observeActualPause(
        identity: MelneMexPlaybackGeneration,
        source: String,
    ): Boolean = synchronized(this) {
        val current = currentState
        if (current.mediaId != identity.mediaId || current.generation != identity.id) return false
        // Unlike confirmPlayState, pending is taken from the snapshot, so a command can remain
        // pending after an observed pause.
        val snapshot = commandState.observeActual(actualIsPlaying = false)
        update { state ->
            state.copy(
                playing = false,
                requestedPlayWhenReady = snapshot.requestedPlayWhenReady,
                commandSequence = snapshot.sequence,
                commandPending = snapshot.pending,
            )
        }
        MelneMexPlaybackDiagnostics.record(
            "PAUSE_OBSERVED_CONFIRMED",
            "mediaId=${identity.mediaId} generation=${identity.id} " +
                "commandSequence=${snapshot.sequence} requestedPlayWhenReady=${snapshot.requestedPlayWhenReady} source=$source",
        )
        true
    }

    /**
     * This check runs without the monitor, so its answer can be out of date by the time
     * confirmPlayState runs; confirmPlayState repeats both checks under the lock.
     */
    internal fun canConfirmPlayState(
        identity: MelneMexPlaybackGeneration,
        isPlaying: Boolean,
    ): Boolean {
        val current = currentState
        return current.mediaId == identity.mediaId &&
            current.generation == identity.id &&
            commandState.canConfirm(isPlaying)
    }

    /** Converges an unacknowledged user command to reality. */
    @Synchronized
    internal fun timeoutPlayIntent(
        identity: MelneMexPlaybackGeneration,
        sequence: Long,
    ): Boolean {
        // The sequence comes from requestPlayIntent; if commandState.timeout returns null for it,
        // the call returns false with no diagnostic.
        val current = currentState
        if (current.mediaId != identity.mediaId || current.generation != identity.id) return false
        val snapshot = commandState.timeout(sequence) ?: return false
        // The state converges on the snapshot's actual playing value, and the pending flag is
        // cleared.
        update { state ->
            state.copy(
                playing = snapshot.actualIsPlaying,
                requestedPlayWhenReady = snapshot.requestedPlayWhenReady,
                commandSequence = snapshot.sequence,
                commandPending = false,
            )
        }
        MelneMexPlaybackDiagnostics.record(
            "CONTROL_COMMAND_TIMEOUT",
            "mediaId=${identity.mediaId} generation=${identity.id} commandSequence=$sequence",
        )
        return true
    }

    internal fun updateForIdentity(
        identity: MelneMexPlaybackGeneration,
        staleEvent: String,
        transform: (GeckoMediaState) -> GeckoMediaState
    ): Boolean = synchronized(this) {
        val cur = currentState
        if (cur.mediaId != identity.mediaId || cur.generation != identity.id) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_${staleEvent}_IGNORED",
                "mediaId=${identity.mediaId} generation=${identity.id} " +
                    "activeMediaId=${cur.mediaId} activeGeneration=${cur.generation}"
            )
            return false
        }
        // This returns true even when the transform yields an equal state and update publishes
        // nothing.
        update(transform)
        return true
    }

    @Synchronized
    internal fun markVideoReady(identity: MelneMexPlaybackGeneration): Boolean {
        return updateForIdentity(identity, staleEvent = "VIDEO_READY") { it.copy(videoReady = true) }
    }

    @Synchronized
    internal fun markSurfaceBound(identity: MelneMexPlaybackGeneration): Boolean {
        return updateForIdentity(identity, staleEvent = "SURFACE") { it.copy(surfaceBound = true) }
    }

    /** Records that a real position was observed for this player generation. */
    internal fun markRealPositionObserved(identity: MelneMexPlaybackGeneration): Boolean = synchronized(this) {
        // Only the timestamp changes here; the state is left as it is and no listener is notified.
        val current = currentState
        if (current.mediaId != identity.mediaId || current.generation != identity.id) return false
        lastRealPositionRealtimeMs = SystemClock.elapsedRealtime()
        true
    }

    /** Returns true when a real position was observed within [maxAgeMs]. */
    fun hasRecentRealPosition(maxAgeMs: Long = 2_000L): Boolean {
        val last = lastRealPositionRealtimeMs
        return last > 0L && SystemClock.elapsedRealtime() - last <= maxAgeMs
    }

    val estimatedPositionMs: Long
        get() {
            // Lock-free: reads the volatile snapshot without taking the bridge monitor.
            val snapshot = currentState
            val anchor = anchorPositionMs.coerceAtLeast(0L)
            // When paused or transitioning, the estimate is the anchor itself, clamped to the
            // duration when one is known.
            if (!snapshot.playing || snapshot.transitioning) {
                return snapshot.durationMs.takeIf { it > 0L }?.let { anchor.coerceIn(0L, it) } ?: anchor
            }
            // Elapsed time is floored at 0. For example, an anchor of 30_000, 4_000 ms elapsed and
            // a duration of 32_000 give 34_000, which is clamped to 32_000.
            val elapsed = (SystemClock.elapsedRealtime() - anchorRealtimeMs).coerceAtLeast(0L)
            val projected = anchor + elapsed
            // With no known duration, the projection is only floored at 0.
            return snapshot.durationMs.takeIf { it > 0L }?.let { projected.coerceIn(0L, it) } ?: projected.coerceAtLeast(0L)
        }

    /**
     * The new listener receives the current state at once, on the caller's thread and outside the
     * monitor.
     */
    fun addListener(listener: Listener) {
        listeners.add(listener)
        listener.onMediaStateChanged(currentState)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    @Synchronized
    internal fun notifyCurrentState() {
        // The state is republished even if it has not changed since the last notification.
        val snapshot = currentState
        listeners.forEach { it.onMediaStateChanged(snapshot) }
    }

    /** Publishes the current state again, for example after the engine re-synced it with the page. */
    internal fun refreshPlaybackState(playbackDiagnosticsActive: Boolean = false) {
        val snapshot = currentState
        if (playbackDiagnosticsActive) {
            MelneMexPlaybackDiagnostics.record(
                "PLAYBACK_STATE_REFRESHED",
                "mediaId=${snapshot.mediaId} generation=${snapshot.generation} playing=${snapshot.playing}",
            )
        }
        notifyCurrentState()
    }

    /** A bound Gecko media session is live again, so the playback counts as active. */
    internal fun onMediaSessionActivated(session: org.mozilla.geckoview.MediaSession) {
        // This goes through update, so nothing is published when the state is already active.
        update { it.copy(active = true) }
    }

    @Synchronized
    fun update(transform: (GeckoMediaState) -> GeckoMediaState) {
        val previous = currentState
        val updated = transform(previous)
        // An equal result leaves the anchors as they are and notifies no one.
        if (updated == previous) return
        val positionChanged = updated.positionMs != previous.positionMs
        val playbackStateChanged = updated.playing != previous.playing ||
            updated.transitioning != previous.transitioning ||
            updated.durationMs != previous.durationMs
        // The anchor moves only when position, playing, transitioning or duration changes. Going
        // from paused to playing at 12_000 anchors 12_000 at now, so the estimate grows from
        // there; a title-only change keeps the old anchor running.
        if (positionChanged || playbackStateChanged) {
            anchorPositionMs = updated.positionMs.coerceAtLeast(0L)
            anchorRealtimeMs = SystemClock.elapsedRealtime()
        }
        currentState = updated
        // Listeners run synchronously while the monitor is held.
        listeners.forEach { it.onMediaStateChanged(updated) }
    }

    @Synchronized
    fun reset(reason: String = "unspecified") {
        val previous = currentState
        // A blank mediaId and a generation of 0 or less are logged as "unknown".
        val mediaId = previous.mediaId.ifBlank { "unknown" }
        val generation = if (previous.generation > 0L) previous.generation else "unknown"
        // recordOnce is keyed by reason, mediaId and generation, so repeated resets for the same
        // combination are logged once.
        MelneMexPlaybackDiagnostics.recordOnce(
            key = "bridge-reset|$reason|$mediaId|$generation",
            event = "BRIDGE_RESET",
            details = "reason=$reason mediaId=$mediaId generation=$generation episodeTokenHash=unknown"
        )
        // The default state and cleared anchors mean estimatedPositionMs reads 0 and
        // hasRecentRealPosition reads false until new data arrives.
        currentState = GeckoMediaState()
        anchorPositionMs = 0L
        anchorRealtimeMs = SystemClock.elapsedRealtime()
        lastRealPositionRealtimeMs = 0L
        listeners.forEach { it.onMediaStateChanged(currentState) }
    }

    /**
     * Callbacks come on whatever thread changes the state; apart from addListener, they run with
     * the bridge monitor held.
     */
    fun interface Listener {
        fun onMediaStateChanged(state: GeckoMediaState)
    }
}
