package com.melnemex.app.engine

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.melnemex.app.data.ZunoPlaybackAnalytics
import org.mozilla.geckoview.MediaSession

object GeckoEngine {

    /**
     * Both skip handlers lock this object, so a previous and a next request never interleave their
     * queue and context updates.
     */
    @Synchronized
    fun previousMedia() {
        // Authorization is checked before the session checks, so a request without it is dropped
        // even when a media session is active.
        if (!readNewPlaybackAuthorization(reason = "previous")) {
            Log.w("MelneMexMedia", "SYSTEM_PREVIOUS_DROPPED reason=ENTITLEMENT_REQUIRED")
            return
        }
        val mediaSession = activeMediaSession
        val state = GeckoMediaBridge.state

        Log.d(
            "MelneMexMedia",
            "SYSTEM_PREVIOUS_REQUEST active=${mediaSession != null} transitioning=${state.transitioning}"
        )

        if (mediaSession == null) {
            Log.w(
                "MelneMexMedia",
                "SYSTEM_PREVIOUS_DROPPED reason=NO_ACTIVE_MEDIA_SESSION"
            )
            return
        }
        if (state.transitioning) {
            Log.w(
                "MelneMexMedia",
                "SYSTEM_PREVIOUS_DROPPED reason=TRANSITION_IN_PROGRESS"
            )
            return
        }

        val queueItem = MelneMexPlaybackQueue.current()
        val stableContext = MelneMexPlaybackContext.current

        // The native queue is used only when its current item is the same video as the playback
        // context. Otherwise the request goes to the web page's own media session.
        if (queueItem != null && stableContext != null && queueItem.videoId == stableContext.videoId) {
            val previous = MelneMexPlaybackQueue.previous()
            if (previous == null) {
                Log.d(
                    "MelneMexMedia",
                    "SYSTEM_PREVIOUS_DROPPED reason=START_OF_NATIVE_QUEUE"
                )
                return
            }
            // Progress is flushed while the playback context still names the outgoing video, and
            // the interval is reset only after the switch.
            MelneMexPlaybackProgressTracker.flush()
            val nextContext = previous.copy(lastPlayedAt = System.currentTimeMillis())
            MelneMexPlaybackContext.current = nextContext
            // The generation returned here is passed on as expectedGeneration, which ties the load
            // that follows to this request.
            val playbackGeneration = beginPlaybackRequest(
                reason = "PREVIOUS",
                mediaId = nextContext.videoId
            )
            autoNextGuard.onNewMedia(nextContext.videoId)
            MelneMexPlaybackProgressTracker.resetInterval()

            // Only title and artist are replaced here. Position and duration keep their previous
            // values until the new media reports its own.
            GeckoMediaBridge.update {
                it.copy(
                    title = nextContext.title,
                    artist = nextContext.artist
                )
            }

            // The transition starts before navigating, so a skip that arrives meanwhile is dropped
            // with TRANSITION_IN_PROGRESS.
            startTransition("PREVIOUS")

            Log.d(
                "MelneMexMedia",
                "SYSTEM_PREVIOUS_NATIVE_EXECUTE videoId=${nextContext.videoId} queueIndex=${MelneMexPlaybackQueue.index()} queueSize=${MelneMexPlaybackQueue.size()}"
            )
            navigateVideoFastOrFallback(
                videoId = nextContext.videoId,
                fallbackUri = nextContext.videoUrl,
                expectedGeneration = playbackGeneration
            )
            return
        }

        startTransition("PREVIOUS")
        Log.d(
            "MelneMexMedia",
            "SYSTEM_PREVIOUS_WEB_FALLBACK_EXECUTE"
        )
        mediaSession.previousTrack()
    }

    @Synchronized
    fun nextMedia(
        trigger: String = "unknown",
        completedMediaId: String? = null,
        completedGeneration: Long? = null
    ) {
        // Analytics are recorded before the authorization and session checks, so dropped
        // media-session presses are counted too. Nothing is recorded while presenceContext is
        // null.
        if (trigger == "media_session") {
            val context = presenceContext
            val entry = MelneMexPlaybackContext.current
            val videoId = entry?.videoId
            if (context != null) {
                // The key ends with elapsedRealtime, so each press gets a distinct key even for
                // the same video, or when videoId is empty.
                ZunoPlaybackAnalytics.record(
                    context,
                    "media_session_next",
                    mapOf(
                        "videoId" to videoId.orEmpty(),
                        "queueSize" to MelneMexPlaybackQueue.size().toString(),
                        "queueIndex" to MelneMexPlaybackQueue.index().toString()
                    ),
                    "media_session_next:${videoId.orEmpty()}:${SystemClock.elapsedRealtime()}"
                )
            }
        }
        if (!readNewPlaybackAuthorization(reason = "next")) {
            Log.w("MelneMexMedia", "SYSTEM_NEXT_DROPPED reason=ENTITLEMENT_REQUIRED")
            return
        }
        val mediaSession = activeMediaSession
        val state = GeckoMediaBridge.state

        Log.d(
            "MelneMexMedia",
            "SYSTEM_NEXT_REQUEST active=${mediaSession != null} transitioning=${state.transitioning}"
        )

        if (mediaSession == null) {
            Log.w(
                "MelneMexMedia",
                "SYSTEM_NEXT_DROPPED reason=NO_ACTIVE_MEDIA_SESSION"
            )
            return
        }
        if (state.transitioning) {
            Log.w(
                "MelneMexMedia",
                "SYSTEM_NEXT_DROPPED reason=TRANSITION_IN_PROGRESS"
            )
            return
        }

        val queueItem = MelneMexPlaybackQueue.current()
        val stableContext = MelneMexPlaybackContext.current

        if (queueItem != null && stableContext != null && queueItem.videoId == stableContext.videoId) {
            val activeGeneration = playbackGenerations.current()
            // The stale check runs only for completion-driven calls. Calls with a null
            // completedMediaId skip it and always advance.
            if (completedMediaId != null && !MelneMexNaturalEndIdentityPolicy.isCurrent(
                    completedMediaId = completedMediaId,
                    completedGeneration = completedGeneration,
                    activeGeneration = activeGeneration,
                    activeQueueMediaId = queueItem.videoId,
                    activeMediaId = stableContext.videoId
                )
            ) {
                MelneMexPlaybackDiagnostics.record(
                    "STALE_COMPLETION_IGNORED",
                    "mediaId=$completedMediaId generation=${completedGeneration ?: 0L} activeMediaId=${activeGeneration?.mediaId.orEmpty()} activeGeneration=${activeGeneration?.id ?: 0L}"
                )
                return
            }
            val next = MelneMexPlaybackQueue.advanceAfter(queueItem.videoId)
            if (next == null) {
                Log.d(
                    "MelneMexMedia",
                    "SYSTEM_NEXT_DROPPED reason=END_OF_NATIVE_QUEUE"
                )
                return
            }
            // If advancing lands on the video that just played, no reload is issued.
            if (next.videoId == queueItem.videoId) {
                MelneMexPlaybackDiagnostics.record(
                    "AUTO_NEXT_ABORT_SAME_MEDIA",
                    "mediaId=${queueItem.videoId}"
                )
                return
            }
            MelneMexPlaybackDiagnostics.record(
                "QUEUE_NEXT_SELECTED",
                "completedMediaId=${queueItem.videoId} nextMediaId=${next.videoId} queueIndex=${MelneMexPlaybackQueue.index()} activeGeneration=${playbackGenerations.current()?.id ?: 0L}"
            )
            MelneMexPlaybackProgressTracker.flush()
            val nextContext = next.copy(lastPlayedAt = System.currentTimeMillis())
            MelneMexPlaybackContext.current = nextContext
            val playbackGeneration = beginPlaybackRequest(
                reason = "NEXT",
                mediaId = nextContext.videoId
            )
            MelneMexPlaybackDiagnostics.record(
                "QUEUE_ADVANCED",
                "mediaId=${nextContext.videoId} generation=$playbackGeneration queueIndex=${MelneMexPlaybackQueue.index()}"
            )
            autoNextGuard.onNewMedia(nextContext.videoId)
            MelneMexPlaybackProgressTracker.resetInterval()

            // Besides the metadata, the two timing fields of the shown media are reset for the new item.
            GeckoMediaBridge.update {
                it.copy(
                    title = nextContext.title,
                    artist = nextContext.artist,
                    positionMs = 0L,
                    durationMs = 0L
                )
            }

            startTransition("NEXT")

            Log.d(
                "MelneMexMedia",
                "SYSTEM_NEXT_NATIVE_EXECUTE videoId=${nextContext.videoId} queueIndex=${MelneMexPlaybackQueue.index()} queueSize=${MelneMexPlaybackQueue.size()}"
            )
            MelneMexPlaybackDiagnostics.record(
                "NEXT_LOAD_REQUEST",
                "mediaId=${nextContext.videoId} generation=$playbackGeneration"
            )
            navigateVideoFastOrFallback(
                videoId = nextContext.videoId,
                fallbackUri = nextContext.videoUrl,
                expectedGeneration = playbackGeneration
            )
            return
        }

        // This is the web fallback. No generation is started and the queue is left unchanged; the
        // page's media session picks the next track.
        startTransition("NEXT")
        Log.d(
            "MelneMexMedia",
            "SYSTEM_NEXT_WEB_FALLBACK_EXECUTE"
        )
        mediaSession.nextTrack()
    }

    private data class DiagnosticLoadAttemptContext(
        val attemptId: Long,
        val origin: String,
        val mediaId: String,
        val generation: Long,
        val operationId: Long,
        val redactedUri: String
    )

    private data class DirectLoadOperation(
        val id: Long,
        val identity: MelneMexPlaybackGeneration
    )

    /**
     * This pairs a media id with the playback generation it belongs to.
     */
    private data class MediaSessionBinding(
        val mediaId: String,
        val generation: Long
    )

    private var presenceContext: Context? = null
    private var activeMediaSession: MediaSession? = null
    private val playbackGenerations = MelneMexPlaybackGenerationCoordinator()
    private val autoNextGuard = MelneMexAutoNextGuard()
}
