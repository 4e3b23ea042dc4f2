/*
 * Estimates the playback position of one tracked video between player reports and saves it to
 * local history and to a remote progress service. Each reported position is stored as an anchor,
 * and while playing the estimate is that anchor plus the monotonic time since it was taken, capped
 * at the known duration. Player callbacks, a main-looper ticker and remote-sync completions all
 * read and write the same fields under the object's monitor. A generation counter cancels ticks
 * that are left over from an earlier play span. initialize must run before anything is persisted,
 * and resetInterval clears the per-video state and makes the current video the tracked one.
 */
package com.melnemex.app.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.melnemex.app.data.repository.ZunoPlaybackProgressRepository
import com.melnemex.app.data.repository.ZunoRepositoryProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Tracks playback progress between player position reports.
 *
 * History is persisted once a video has played for at least eight seconds. While playback is active,
 * the resume position is refreshed every five seconds using a monotonic Android clock; each reported
 * player position re-anchors the estimate.
 */
object MelneMexPlaybackProgressTracker {
    private const val TAG = "MelneMexPlayback"
    private const val SAVE_INTERVAL_MS = 5_000L
    private const val HISTORY_THRESHOLD_MS = 8_000L
    /**
     * A non-forced remote sync is sent only when 30 s have passed since the last one or the
     * position has moved by at least 15 s. For example, after a sync at 20 s, a position of 36 s
     * qualifies through the delta check.
     */
    private const val REMOTE_SYNC_INTERVAL_MS = 30_000L
    private const val REMOTE_POSITION_DELTA_MS = 15_000L

    /**
     * Ticks are posted to the main looper, so each tick body runs on the main thread and takes the
     * object's lock itself.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob stops one failed sync coroutine from cancelling the scope, and runCatching
     * inside each launch also catches errors.
     */
    private val remoteSyncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Every persisting path returns early while this is null.
     */
    @Volatile private var applicationContext: Context? = null
    /**
     * Blank means no video is tracked yet, and the first callback that sees it blank adopts the
     * current video id.
     */
    @Volatile private var trackedMediaId: String = ""

    private var playing = false
    /**
     * Together with the next two fields this forms the anchor: the last reported position, the
     * last positive duration, and the elapsedRealtime at which the anchor was taken.
     */
    private var anchorPositionMs = 0L
    private var anchorDurationMs = 0L
    private var anchorElapsedMs = 0L
    private var playbackStartedElapsedMs = 0L
    /**
     * Holds the total of closed play spans; playbackStartedElapsedMs marks the start of the open
     * span and is 0 when there is none.
     */
    private var playedTimeMs = 0L
    private var historyInserted = false
    /**
     * Start, pause, stop and reset each increment this, so a pending tick carrying an older value
     * drops itself.
     */
    private var tickerGeneration = 0L
    private var lastRemoteSyncElapsedMs = 0L
    private var lastRemoteSyncVideoId: String? = null
    /**
     * -1 means no position has been synced, which makes the next sync count as moved.
     */
    private var lastRemoteSyncPositionMs = -1L
    private var lastRemoteSyncCompleted = false
    /**
     * Set when a completion arrives while another request is in flight; the success handler then
     * sends the completion.
     */
    private var pendingRemoteCompletion = false
    private var remoteSyncInFlight = false

    @Synchronized
    fun initialize(context: Context) {
        applicationContext = context.applicationContext
    }

    @Synchronized
    fun onPositionChanged(positionMs: Long, durationMs: Long) {
        val videoId = MelneMexPlaybackContext.current?.videoId.orEmpty()
        // Reports for any video other than the tracked one are ignored, so a late report from the
        // previous video cannot move this video's anchor.
        if (trackedMediaId.isNotBlank() && videoId != trackedMediaId) {
            Log.d(
                TAG,
                "PLAYBACK_POSITION_IGNORED_STALE mediaId=$videoId trackedMediaId=$trackedMediaId",
            )
            return
        }
        if (trackedMediaId.isBlank()) {
            trackedMediaId = videoId
        }
        anchorPositionMs = positionMs.coerceAtLeast(0L)
        // A zero or negative duration keeps the previously known duration.
        if (durationMs > 0L) anchorDurationMs = durationMs
        anchorElapsedMs = SystemClock.elapsedRealtime()
        MelneMexPlaybackContext.updatePosition(anchorPositionMs, anchorDurationMs)
        Log.d(
            TAG,
            "PLAYBACK_POSITION_ANCHOR positionMs=$anchorPositionMs durationMs=$anchorDurationMs",
        )
    }

    @Synchronized
    fun onPlaybackStarted() {
        val videoId = MelneMexPlaybackContext.current?.videoId.orEmpty()
        // The blank id is adopted first, so the mismatch check that follows rejects only a
        // different video that is already tracked.
        if (trackedMediaId.isBlank()) trackedMediaId = videoId
        if (trackedMediaId.isNotBlank() && videoId != trackedMediaId) return
        // A repeated start while playing returns here, which avoids a second ticker chain and a
        // reset of the open span.
        if (playing) return

        playing = true
        playbackStartedElapsedMs = SystemClock.elapsedRealtime()
        anchorElapsedMs = SystemClock.elapsedRealtime()
        val generation = ++tickerGeneration
        Log.d(TAG, "PLAYBACK_CLOCK_STARTED generation=$generation")
        syncRemoteProgressIfNeeded(force = true)
        scheduleNextTick(generation)
    }

    @Synchronized
    fun onPlaybackPaused() {
        val videoId = MelneMexPlaybackContext.current?.videoId.orEmpty()
        if (trackedMediaId.isNotBlank() && videoId != trackedMediaId) return

        if (!playing) {
            flush()
            return
        }

        // This must run before playing is cleared, because elapsed time is added only while
        // playing. For example, an anchor of 10000 taken 3000 ms ago gives 13000.
        anchorPositionMs = calculateCurrentPosition()
        val now = SystemClock.elapsedRealtime()
        // Closes the open span into the running total of played time.
        playedTimeMs += (now - playbackStartedElapsedMs).coerceAtLeast(0L)
        anchorElapsedMs = now
        playbackStartedElapsedMs = 0L
        playing = false
        tickerGeneration += 1
        MelneMexPlaybackContext.updatePosition(anchorPositionMs, anchorDurationMs)
        Log.d(TAG, "PLAYBACK_CLOCK_PAUSED positionMs=$anchorPositionMs")
        flush()
    }

    @Synchronized
    fun onPlaybackStopped(reason: String) {
        val videoId = MelneMexPlaybackContext.current?.videoId.orEmpty()
        if (trackedMediaId.isNotBlank() && videoId != trackedMediaId) return

        // Unlike a pause, a stop continues when not playing, so it still invalidates ticks and
        // flushes.
        if (playing) {
            anchorPositionMs = calculateCurrentPosition()
            val now = SystemClock.elapsedRealtime()
            playedTimeMs += (now - playbackStartedElapsedMs).coerceAtLeast(0L)
            anchorElapsedMs = now
            playbackStartedElapsedMs = 0L
        }
        playing = false
        tickerGeneration += 1
        MelneMexPlaybackContext.updatePosition(anchorPositionMs, anchorDurationMs)
        Log.d(TAG, "PLAYBACK_CLOCK_STOPPED reason=$reason positionMs=$anchorPositionMs")
        flush()
    }

    private fun scheduleNextTick(generation: Long) {
        Log.d(TAG, "PLAYBACK_TICK_SCHEDULED generation=$generation")
        // Each tick re-posts itself with the same generation every 5 s, so the chain lasts until
        // the generation changes or playback stops.
        handler.postDelayed({
            synchronized(this) {
                Log.d(
                    TAG,
                    "PLAYBACK_TICK_FIRED generation=$generation currentGeneration=$tickerGeneration playing=$playing hasContext=${MelneMexPlaybackContext.current != null}",
                )
                if (generation != tickerGeneration) {
                    Log.d(TAG, "PLAYBACK_TICK_DROPPED reason=GENERATION_MISMATCH")
                    return@postDelayed
                }
                if (!playing) {
                    Log.d(TAG, "PLAYBACK_TICK_DROPPED reason=NOT_PLAYING")
                    return@postDelayed
                }
                persistEstimatedPosition()
                persistHistoryIfEligible()
                syncRemoteProgressIfNeeded(force = false)
                scheduleNextTick(generation)
            }
        }, SAVE_INTERVAL_MS)
    }

    @Synchronized
    private fun calculatePlayedTimeMs(): Long {
        // When nothing is playing, or no span is open, only the closed total is returned.
        if (!playing || playbackStartedElapsedMs <= 0L) return playedTimeMs.coerceAtLeast(0L)
        val sinceStart = (SystemClock.elapsedRealtime() - playbackStartedElapsedMs)
            .coerceAtLeast(0L)
        return (playedTimeMs + sinceStart).coerceAtLeast(0L)
    }

    @Synchronized
    private fun calculateCurrentPosition(): Long {
        val base = anchorPositionMs.coerceAtLeast(0L)
        if (!playing) return base.clampToDuration()
        val elapsed = (SystemClock.elapsedRealtime() - anchorElapsedMs).coerceAtLeast(0L)
        // For example, an anchor of 58000 with 4000 ms elapsed and a duration of 60000 gives
        // 62000, which is clamped to 60000.
        return (base + elapsed).clampToDuration()
    }

    private fun Long.clampToDuration(): Long {
        val position = coerceAtLeast(0L)
        // An unknown duration of 0 leaves the position unclamped.
        return if (anchorDurationMs > 0L) position.coerceAtMost(anchorDurationMs) else position
    }

    @Synchronized
    private fun persistEstimatedPosition() {
        val appContext = applicationContext ?: return
        val current = MelneMexPlaybackContext.current ?: return
        val position = calculateCurrentPosition()
        MelneMexPlaybackContext.updatePosition(position, anchorDurationMs)
        ZunoRepositoryProvider.history(appContext)
            .updatePosition(current.videoId, position, anchorDurationMs)
        Log.d(
            TAG,
            "PLAYBACK_POSITION_SAVED videoId=${current.videoId} positionMs=$position durationMs=$anchorDurationMs",
        )
    }

    @Synchronized
    private fun persistHistoryIfEligible() {
        // The history row is upserted at most once per reset. For example, 5000 ms played, a
        // pause, then 4000 ms more gives 9000 ms, which is at least 8000, so the next tick or
        // flush upserts it.
        if (historyInserted) return
        val playedMs = calculatePlayedTimeMs()
        if (playedMs < HISTORY_THRESHOLD_MS) return
        val appContext = applicationContext ?: return
        val current = MelneMexPlaybackContext.current ?: return
        val position = calculateCurrentPosition()
        // lastPlayedAt uses wall-clock time, while the monotonic clock is used only for intervals.
        val item = current.copy(
            durationMs = anchorDurationMs,
            positionMs = position,
            lastPlayedAt = System.currentTimeMillis(),
        )
        ZunoRepositoryProvider.history(appContext).upsert(item)
        historyInserted = true
        Log.d(
            TAG,
            "PLAYBACK_HISTORY_THRESHOLD_REACHED videoId=${current.videoId} playedMs=$playedMs positionMs=$position",
        )
    }

    @Synchronized
    fun flush(forceRemoteSync: Boolean = true) {
        val appContext = applicationContext ?: return
        val current = MelneMexPlaybackContext.current ?: return
        persistHistoryIfEligible()
        val position = calculateCurrentPosition()
        MelneMexPlaybackContext.updatePosition(position, anchorDurationMs)
        ZunoRepositoryProvider.history(appContext)
            .updatePosition(current.videoId, position, anchorDurationMs)
        Log.d(
            TAG,
            "PLAYBACK_POSITION_FLUSHED videoId=${current.videoId} positionMs=$position durationMs=$anchorDurationMs",
        )
        syncRemoteProgressIfNeeded(force = forceRemoteSync)
    }

    @Synchronized
    fun onPlaybackCompleted() {
        val appContext = applicationContext
        val current = MelneMexPlaybackContext.current
        // When there is no context the local write is skipped, but the completion is still marked
        // pending.
        if (current != null && trackedMediaId.isNotBlank() && current.videoId != trackedMediaId) return
        // Uses the larger of the anchor duration and the context duration, so either known value
        // can mark the end.
        val completeDuration = anchorDurationMs.coerceAtLeast(current?.durationMs ?: 0L)
        if (appContext != null && current != null && completeDuration > 0L) {
            MelneMexPlaybackContext.updatePosition(completeDuration, completeDuration)
            ZunoRepositoryProvider.history(appContext)
                .updatePosition(current.videoId, completeDuration, completeDuration)
        }
        pendingRemoteCompletion = true
        // While a request is running, the completion waits for that request's success handler to
        // send it.
        if (remoteSyncInFlight) return
        syncRemoteProgressIfNeeded(force = true, completed = true)
    }

    @Synchronized
    private fun syncRemoteProgressIfNeeded(force: Boolean, completed: Boolean = false) {
        val appContext = applicationContext ?: return
        val current = MelneMexPlaybackContext.current ?: return
        val videoId = current.videoId.trim()
        val title = current.title.trim()
            .takeIf {
                it.isNotEmpty() &&
                    !it.equals(videoId, ignoreCase = true) &&
                    !it.equals("Project Player", ignoreCase = true)
            }
        val thumbnail = current.thumbnailUrl.trim().takeIf(String::isNotEmpty)
        val duration = anchorDurationMs
        val position = calculateCurrentPosition()
        if (videoId.isEmpty() || position < 0L || duration <= 0L || position > duration) return
        // After a completion is sent for this video, nothing more is sent for it until
        // resetInterval, so a later flush of the outgoing video can't mark it unfinished again.
        if (lastRemoteSyncCompleted && lastRemoteSyncVideoId == videoId) return

        val now = SystemClock.elapsedRealtime()
        val videoChanged = lastRemoteSyncVideoId != videoId
        // A new video or an unknown last position always counts as moved
        val movedEnough = videoChanged ||
            lastRemoteSyncPositionMs < 0L ||
            kotlin.math.abs(position - lastRemoteSyncPositionMs) >= REMOTE_POSITION_DELTA_MS
        // After a reset this field is 0, so the check compares against time since boot and is
        // normally true.
        val intervalReached = now - lastRemoteSyncElapsedMs >= REMOTE_SYNC_INTERVAL_MS
        if (!force && !completed && !movedEnough && !intervalReached) return
        // At most one request is in flight, and a skipped call is not queued, except for
        // completion through pendingRemoteCompletion.
        if (remoteSyncInFlight) return
        // These fields are recorded before the request so that later ticks measure from this
        // attempt; they keep these values if the request fails.
        lastRemoteSyncElapsedMs = now
        lastRemoteSyncVideoId = videoId
        lastRemoteSyncPositionMs = position
        remoteSyncInFlight = true

        remoteSyncScope.launch {
            // A thrown error goes to onFailure; a false result counts as not saved but still
            // clears the in-flight flag.
            runCatching {
                ZunoPlaybackProgressRepository(appContext).sync(
                    contentId = videoId,
                    lastPositionMs = position,
                    durationMs = duration,
                    completed = completed,
                    title = title,
                    thumbnailUrl = thumbnail,
                )
            }
                .onSuccess { saved ->
                    synchronized(MelneMexPlaybackProgressTracker) {
                        if (saved) {
                            lastRemoteSyncElapsedMs = SystemClock.elapsedRealtime()
                            lastRemoteSyncVideoId = videoId
                            lastRemoteSyncPositionMs = position
                            lastRemoteSyncCompleted = completed
                            if (completed) pendingRemoteCompletion = false
                        }
                        remoteSyncInFlight = false
                        // A completion queued during a saved non-completion request is sent here;
                        // the nested call re-enters the monitor it already holds.
                        if (saved && pendingRemoteCompletion && !completed) {
                            pendingRemoteCompletion = false
                            syncRemoteProgressIfNeeded(force = true, completed = true)
                        }
                    }
                }
                .onFailure { error ->
                    synchronized(MelneMexPlaybackProgressTracker) {
                        // A failure only clears the in-flight flag, so the next qualifying call
                        // can retry.
                        remoteSyncInFlight = false
                    }
                    Log.d(TAG, "PLAYBACK_REMOTE_SYNC_FAILED", error)
                }
        }
    }

    @Synchronized
    fun resetInterval() {
        val current = MelneMexPlaybackContext.current
        trackedMediaId = current?.videoId.orEmpty()
        playing = false
        anchorPositionMs = 0L
        anchorDurationMs = 0L
        playedTimeMs = 0L
        playbackStartedElapsedMs = 0L
        historyInserted = false
        lastRemoteSyncElapsedMs = 0L
        lastRemoteSyncVideoId = null
        lastRemoteSyncPositionMs = -1L
        lastRemoteSyncCompleted = false
        pendingRemoteCompletion = false
        anchorElapsedMs = SystemClock.elapsedRealtime()
        tickerGeneration += 1
        Log.d(TAG, "PLAYBACK_CLOCK_RESET")
    }
}
