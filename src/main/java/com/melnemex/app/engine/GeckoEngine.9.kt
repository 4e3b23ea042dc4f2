package com.melnemex.app.engine

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.melnemex.app.data.ZunoPresenceManager
import java.util.ArrayDeque
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaSession

// This part covers navigation requests, diagnostic load-attempt bookkeeping, delegate wiring
// for a GeckoView session, and the autoplay, playback start and pause handling.
// Members declared in other parts that this part uses:
//
// private fun readNewPlaybackAuthorization(generation: MelneMexPlaybackGeneration? = null, reason: String): Boolean
// private fun getPlaybackRealityReconciler(): MelneMexPlaybackRealityReconciler
// private fun startCompletionWatchdog(mediaId: String, playbackGeneration: Long)
// fun stopCompletionWatchdog(reason: String)
// private fun beginPlaybackRequest(reason: String, mediaId: String): Long
// fun isCurrentBinding(mediaSession: MediaSession): Boolean
// private fun completeTransition()
// fun requestNavigationFullLoad(operationId: Long, reason: String, mediaId: String? = null)
// class DiagnosticLoadAttemptContext
object GeckoEngine {
    internal var activeMediaSession: MediaSession? = null

    @Volatile
    internal var activeMediaSessionGeneration = 0L
    private var activeNavigationOperationId = 0L
    private var lastLoadRequestGeneration = 0L
    private var presenceContext: Context? = null
    private val diagnosticLoadAttemptIds = AtomicLong(0)
    internal val latestDiagnosticLoadAttemptBySession = IdentityHashMap<GeckoSession, Long>()
    private val diagnosticLoadAttemptContextBySession = IdentityHashMap<GeckoSession, DiagnosticLoadAttemptContext>()
    internal val pendingDiagnosticLoadAttemptsBySession = IdentityHashMap<GeckoSession, ArrayDeque<DiagnosticLoadAttemptContext>>()
    internal val playbackGenerations = MelneMexPlaybackGenerationCoordinator()
    private val navigationOperationIds = AtomicLong(0)
    private val navigationLoadCoordinator = MelneMexNavigationLoadCoordinator()
    private val navigationReconcileHandler = Handler(Looper.getMainLooper())
    private val playbackRealityCheckHandler = Handler(Looper.getMainLooper())
    internal val playbackCoordinator = MelneMexPlaybackCoordinator()
    private val autoPlayState = MelneMexAutoPlayState()
    internal val completionWatchdog = MelneMexCompletionWatchdog()

    /**
     * Navigates the player page to a video in place and falls back to a full load
     * when the page bridge is unavailable.
     */
    fun navigateVideoFastOrFallback(
        videoId: String,
        fallbackUri: String,
        expectedGeneration: Long?,
    ) {
        // Authorization is checked before the arguments, so an unauthorized call is dropped
        // whatever its input.
        if (!readNewPlaybackAuthorization(reason = "fast_navigation")) {
            Log.w("MelneMexMedia", "FAST_NAV_DROPPED reason=ENTITLEMENT_REQUIRED")
            return
        }
        val mediaId = videoId.trim()
        val fallback = fallbackUri.trim()
        if (mediaId.isEmpty() || fallback.isEmpty()) {
            Log.w("MelneMexMedia", "FAST_NAV_DROPPED reason=INVALID_ARGUMENTS")
            return
        }

        Log.d("MelneMexMedia", "FAST_NAV_REQUEST videoId=$mediaId")
        // With no expected generation, this call starts its own playback request, and that becomes
        // the generation checked below.
        val requestGeneration = expectedGeneration ?: beginPlaybackRequest(
            "FAST_NAV", mediaId,
        )
        val activeGeneration = playbackGenerations.current()
        // A newer request may have replaced the current generation since this one began. The load
        // goes ahead only when both the media id and the generation id still match.
        if (activeGeneration == null ||
            activeGeneration.mediaId != mediaId ||
            activeGeneration.id != requestGeneration
        ) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_LOAD_IGNORED",
                "mediaId=$mediaId generation=$requestGeneration " +
                    "activeMediaId=${activeGeneration?.mediaId.orEmpty()} " +
                    "activeGeneration=${activeGeneration?.id ?: 0L}",
            )
            return
        }
        // The same generation is loaded at most once. The marker is set only after the stale check
        // passes, so a stale request never blocks a later valid one.
        if (lastLoadRequestGeneration == requestGeneration) {
            MelneMexPlaybackDiagnostics.record(
                "DUPLICATE_LOAD_IGNORED",
                "mediaId=$mediaId generation=$requestGeneration",
            )
            return
        }

        lastLoadRequestGeneration = requestGeneration
        MelneMexPlaybackContinuation.markLoading(mediaId, requestGeneration)
        // Operation ids start at 1 and only grow. The id is shared with the full-load fallback so
        // both paths report under one operation.
        val operationId = navigationOperationIds.incrementAndGet()
        activeNavigationOperationId = operationId
        navigationLoadCoordinator.begin(operationId, mediaId, requestGeneration, fallback)
        MelneMexUiBridge.setDiagnosticPlaybackContext(
            operationId,
            MelneMexPlaybackGeneration(requestGeneration, mediaId),
        )
        MelneMexPlaybackDiagnostics.record(
            "SPA_REQUEST",
            "operationId=$operationId mediaId=$mediaId " +
                "generation=$requestGeneration monotonicMs=${SystemClock.elapsedRealtime()}",
        )

        // The page's playback authorization follows the transport's requested play-when-ready
        // state before the page is asked to navigate.
        MelneMexUiBridge.setMediaPlaybackAuthorized(
            GeckoMediaBridge.state.requestedPlayWhenReady
        )
        val accepted = MelneMexUiBridge.navigateVideoAwaitResult(
            mediaId,
            operationId,
        ) { result ->
            handleNavigationResult(result, mediaId, requestGeneration, operationId)
        }
        // A refused bridge call falls back to a full load under the same operation id. The stale
        // and duplicate markers are already set, so the fallback is not filtered again.
        if (!accepted) {
            Log.w("MelneMexMedia", "FAST_NAV_FALLBACK videoId=$mediaId reason=BRIDGE_UNAVAILABLE")
            requestNavigationFullLoad(
                operationId,
                reason = "BRIDGE_UNAVAILABLE",
            )
        }
    }

    internal fun diagnosticNavigationUri(uri: String): String = runCatching {
        val parsed = Uri.parse(uri)
        val scheme = parsed.scheme.orEmpty().take(16)
        val host = parsed.host.orEmpty().take(80)
        val path = parsed.path.orEmpty().take(96)
        if (scheme.isBlank() && host.isBlank() && path.isBlank()) "unknown" else "$scheme://$host$path"
    }.getOrElse { "invalid" }

    internal fun diagnosticSessionState(session: GeckoSession): String {
        // Uses the same lock as loadUriWithDiagnostics. A session with no recorded load attempt
        // reports 0.
        val latestAttemptId = synchronized(latestDiagnosticLoadAttemptBySession) {
            latestDiagnosticLoadAttemptBySession[session] ?: 0L
        }
        val activeGeneration = playbackGenerations.current()
        // The identity hash code only tags a session in logs and is not guaranteed to be unique.
        return "sessionId=${System.identityHashCode(session)} " +
            "sessionOpen=${session.isOpen} " +
            "latestAttemptId=$latestAttemptId " +
            "correlation=unmatched " +
            "activeAtCallbackMediaId=${activeGeneration?.mediaId.orEmpty()} " +
            "activeAtCallbackGeneration=${activeGeneration?.id ?: 0L}"
    }

    private fun loadUriWithDiagnostics(
        session: GeckoSession,
        uri: String,
        mediaId: String?,
        generation: Long?,
        operationId: Long,
        origin: String,
    ) {
        // Attempt ids come from one counter for all sessions, so they are unique across sessions.
        val attemptId = diagnosticLoadAttemptIds.incrementAndGet()
        val sessionId = System.identityHashCode(session)
        // All three per-session maps are updated under the lock on
        // latestDiagnosticLoadAttemptBySession. Readers that take the same lock see the latest
        // attempt and its context together. The pending queue keeps every attempt per session in
        // request order.
        synchronized(latestDiagnosticLoadAttemptBySession) {
            latestDiagnosticLoadAttemptBySession[session] = attemptId
            val context = DiagnosticLoadAttemptContext(
                attemptId,
                origin,
                mediaId.orEmpty(),
                generation ?: 0L,
                operationId,
                diagnosticNavigationUri(uri),
            )
            diagnosticLoadAttemptContextBySession[session] = context
            pendingDiagnosticLoadAttemptsBySession
                .getOrPut(session) { ArrayDeque() }
                .addLast(context)
        }
        val serviceStartedAtMs = SystemClock.elapsedRealtime()

        MelneMexPlaybackDiagnostics.record(
            "GECKO_LOAD_URI_REQUEST",
            "attemptId=$attemptId sessionId=$sessionId " +
                "sessionOpen=${session.isOpen} origin=$origin " +
                "mediaId=${mediaId.orEmpty()} generation=${generation ?: 0L} " +
                "operationId=$operationId uri=${diagnosticNavigationUri(uri)}",
        )

        // The failure is recorded and then rethrown, so the caller still sees it. The attempt
        // stays registered in the maps above.
        try {
            session.loadUri(uri)
        } catch (throwable: Throwable) {
            MelneMexPlaybackDiagnostics.record(
                "GECKO_LOAD_URI_THROWN",
                "attemptId=$attemptId sessionId=$sessionId " +
                    "origin=$origin exception=${throwable.javaClass.simpleName} elapsedMs=${SystemClock.elapsedRealtime() - serviceStartedAtMs}",
            )
            throw throwable
        }

        MelneMexPlaybackDiagnostics.record(
            "GECKO_LOAD_URI_RETURNED",
            "attemptId=$attemptId sessionId=$sessionId " +
                "sessionOpen=${session.isOpen} origin=$origin " +
                "elapsedMs=${SystemClock.elapsedRealtime() - serviceStartedAtMs}",
        )
    }

    private fun configureNavigationDelegate(session: GeckoSession) {
        session.navigationDelegate = object : GeckoSession.NavigationDelegate {
        override fun onLocationChange(
            session: GeckoSession,
            url: String?,
            perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>,
            hasUserGesture: Boolean,
        ) {
            MelneMexPlaybackDiagnostics.record(
                "LOCATION_CHANGE",
                GeckoEngine.diagnosticSessionState(session) + " uri=" + diagnosticNavigationUri(url.orEmpty()),
            )
        }

        override fun onLoadRequest(
            session: GeckoSession,
            request: GeckoSession.NavigationDelegate.LoadRequest,
        ): GeckoResult<AllowOrDeny>? {
            MelneMexPlaybackDiagnostics.record(
                "LOAD_REQUEST",
                GeckoEngine.diagnosticSessionState(session) + " trigger=${request.triggerUri.isNullOrEmpty() == false} uri=" + diagnosticNavigationUri(request.uri),
            )
            // Returning null leaves the load decision to GeckoView's default handling. This
            // delegate only logs.
            return null
        }

        override fun onNewSession(
            session: GeckoSession,
            uri: String,
        ): GeckoResult<GeckoSession>? {
            MelneMexPlaybackDiagnostics.record(
                "NEW_SESSION",
                GeckoEngine.diagnosticSessionState(session) + " uri=" + diagnosticNavigationUri(uri),
            )
            // No new session is supplied, so requests to open a new window are not given one.
            return GeckoResult.fromValue(null)
        }
        }
    }

    private fun configureProgressDelegate(session: GeckoSession) {
        // This state belongs to this session's delegate. Before the first page start,
        // pageStartedAtMs is 0, so elapsed times count from boot.
        var pageStartedAtMs = 0L
        var lastProgressAtMs = 0L
        var pageUri = ""
        var lastProgressDetails = ""
        session.progressDelegate = object : GeckoSession.ProgressDelegate {
        override fun onPageStart(session: GeckoSession, url: String) {
            pageStartedAtMs = SystemClock.elapsedRealtime()
            lastProgressAtMs = pageStartedAtMs
            pageUri = GeckoEngine.diagnosticNavigationUri(url)
            MelneMexPlaybackDiagnostics.record(
                "PAGE_START",
                GeckoEngine.diagnosticSessionState(session) + " uri=" + pageUri,
            )
        }

        override fun onPageStop(session: GeckoSession, success: Boolean) {
            MelneMexPlaybackDiagnostics.record(
                "PAGE_STOP",
                GeckoEngine.diagnosticSessionState(session) + " success=$success uri=$pageUri " +
                    "elapsedMs=${SystemClock.elapsedRealtime() - pageStartedAtMs}",
            )
        }

        override fun onProgressChange(session: GeckoSession, progress: Int) {
            // Repeated reports of the same progress on the same page are recorded once.
            val details = "progress=$progress uri=$pageUri"
            if (details == lastProgressDetails) return
            lastProgressDetails = details
            val now = SystemClock.elapsedRealtime()
            val sinceLastProgressMs = now - lastProgressAtMs
            lastProgressAtMs = now
            MelneMexPlaybackDiagnostics.record(
                "PROGRESS_CHANGE",
                GeckoEngine.diagnosticSessionState(session) + " $details sinceLastProgressMs=$sinceLastProgressMs",
            )
        }
        }
    }

    private fun configurePermissionDelegate(session: GeckoSession) {
        session.permissionDelegate = object : GeckoSession.PermissionDelegate {
        override fun onMediaPermissionRequest(
            session: GeckoSession,
            uri: String,
            video: Array<GeckoSession.PermissionDelegate.MediaSource>?,
            audio: Array<GeckoSession.PermissionDelegate.MediaSource>?,
            callback: GeckoSession.PermissionDelegate.MediaCallback,
        ) {
            val videoCount = video?.size ?: 0
            val audioCount = audio?.size ?: 0
            // Camera and microphone capture requests are always rejected.
            when {
                // Audio is checked first, so a request for both audio and video is logged as
                // audio.
                audio?.isNotEmpty() == true -> {
                    Log.d("MelneMexMedia", "permission.media.denied kind=audio count=$audioCount")
                    callback.reject()
                }
                video?.isNotEmpty() == true -> {
                    Log.d("MelneMexMedia", "permission.media.denied kind=video count=$videoCount")
                    callback.reject()
                }
                else -> {
                    Log.d("MelneMexMedia", "permission.media.denied kind=unspecified count=0")
                    callback.reject()
                }
            }
        }
        }
    }

    internal fun requestPendingAutoPlay(mediaSession: MediaSession): Boolean {
        val identity = playbackGenerations.current() ?: return false
        // Only goes on when a current generation exists and the autoplay state accepts a pending
        // request for it.
        if (!autoPlayState.requestPending(identity)) return false

        val transportState = GeckoMediaBridge.state
        val sessionActive = mediaSession.isActive
        // A session generation of 0 means none has been recorded, and that counts as a match.
        val sessionGenerationMatches = activeMediaSessionGeneration == 0L ||
            activeMediaSessionGeneration == identity.id
        MelneMexPlaybackDiagnostics.record(
            "AUTOPLAY_DISPATCH_ATTEMPT",
            "mediaId=${identity.mediaId} generation=${identity.id} " +
                "session=${System.identityHashCode(mediaSession)} " +
                "bindingCurrent=${isCurrentBinding(mediaSession)} " +
                "requestedPlayWhenReady=${transportState.requestedPlayWhenReady} " +
                "actualIsPlaying=${transportState.playing} " +
                "transitioning=${transportState.transitioning} " +
                "portConnected=${MelneMexUiBridge.isConnected()} " +
                "sessionActive=$sessionActive " +
                "sessionGenerationMatches=$sessionGenerationMatches " +
                "activeSessionGeneration=$activeMediaSessionGeneration",
        )

        Log.d("MelneMexMedia", "PLAYER_AUTOPLAY_REQUEST")
        // The session is played directly only when it is active and of the current generation. A
        // reused session from another generation goes through the page instead.
        val dispatched = if (sessionActive && sessionGenerationMatches) {
            // An active session of the current generation is started directly.
            mediaSession.play()
            MelneMexPlaybackDiagnostics.record(
                "AUTOPLAY_COMMAND_SENT",
                "mediaId=${identity.mediaId} generation=${identity.id} " +
                    "session=${System.identityHashCode(mediaSession)} mechanism=media_session",
            )
            true
        } else {
            // Otherwise the start is requested through the page.
            MelneMexUiBridge.requestAuthorizedPlaybackStart(identity).also { requested ->
                if (requested) {
                    MelneMexPlaybackDiagnostics.record(
                        "AUTOPLAY_COMMAND_SENT",
                        "mediaId=${identity.mediaId} generation=${identity.id} " +
                            "session=${System.identityHashCode(mediaSession)} " +
                            "mechanism=authorized_dom " +
                            "reason=${if (!sessionActive) "session_inactive" else "reused_session_generation"}",
                    )
                }
            }
        }
        // PLAY_REQUESTED is logged only when one of the two mechanisms actually sent the command.
        if (!dispatched) return false
        MelneMexPlaybackDiagnostics.record(
            "PLAY_REQUESTED", "mediaId=${identity.mediaId} generation=${identity.id} source=pending_autoplay",
        )
        return true
    }

    internal fun confirmPlaybackStarted(
        identity: MelneMexPlaybackGeneration,
        mediaSession: MediaSession,
        source: String,
    ): Boolean {
        // The checks go from phase, to autoplay intent and command state. These are read-only
        // checks, done before anything is confirmed.
        if (!playbackCoordinator.canAcceptStarted(identity)) {
            MelneMexPlaybackDiagnostics.record(
                "START_DECISION",
                "mediaId=${identity.mediaId} generation=${identity.id} accepted=false reason=phase_or_intent",
            )
            return false
        }
        // Both the autoplay state and the media bridge must accept a start for this generation.
        val accepted = autoPlayState.canConfirm(identity, true) &&
            GeckoMediaBridge.canConfirmPlayState(identity, true)
        if (!accepted) {
            MelneMexPlaybackDiagnostics.record(
                "START_DECISION",
                "mediaId=${identity.mediaId} generation=${identity.id} " +
                    "accepted=false reason=command_or_autoplay_intent",
            )
            return false
        }
        MelneMexPlaybackDiagnostics.record(
            "START_DECISION",
            "mediaId=${identity.mediaId} generation=${identity.id} accepted=true source=$source",
        )
        // The start is confirmed again before its effects are applied.
        if (!autoPlayState.confirm(identity, true)) {
            MelneMexPlaybackDiagnostics.record(
                "STALE_CONTROL_CALLBACK_IGNORED",
                "mediaId=${identity.mediaId} generation=${identity.id} source=$source",
            )
            return false
        }
        if (!GeckoMediaBridge.confirmPlayState(identity, true, source)) return false
        if (!playbackCoordinator.onStarted(identity)) return false
        // The session becomes the active one only after the autoplay state, bridge and coordinator
        // have all accepted the start.
        activeMediaSession = mediaSession
        val navigationOperation = navigationLoadCoordinator.status()
        // The navigation operation counts as finished only when it is for this same media and
        // generation and the coordinator accepts the confirmation.
        if (navigationOperation != null &&
            navigationOperation.mediaId == identity.mediaId &&
            navigationOperation.generation == identity.id &&
            navigationLoadCoordinator.onPlaybackConfirmed(
                navigationOperation.id,
                identity.mediaId,
                identity.id,
            )
        ) {
            MelneMexPlaybackDiagnostics.record(
                "PLAY_CONFIRMED",
                "operationId=${navigationOperation.id} mediaId=${identity.mediaId} " +
                    "generation=${identity.id} source=$source " +
                    "monotonicMs=${SystemClock.elapsedRealtime()}",
            )
            // Clears every pending callback on this handler, not only those for this operation.
            navigationReconcileHandler.removeCallbacksAndMessages(null)
        }
        // State is updated before notifyCurrentState so listeners see playing = true.
        GeckoMediaBridge.updateForIdentity(identity, "PLAY") { it.copy(playing = true) }
        MelneMexPlaybackWakeLock.acquire(
            "playback_started",
            identity.mediaId,
            identity.id,
        )
        MelneMexPlaybackContinuation.markPlaying(identity.mediaId, identity.id)
        GeckoMediaBridge.notifyCurrentState()
        MelneMexPlaybackDiagnostics.record(
            "PLAYBACK_START",
            "mediaId=${identity.mediaId} generation=${identity.id} " +
                "activeMediaId=${identity.mediaId} activeGeneration=${identity.id} source=$source",
        )
        // The watchdog is reset before it starts, so counters from an earlier start of this
        // generation are not carried over.
        completionWatchdog.reset(identity.mediaId, identity.id)
        startCompletionWatchdog(identity.mediaId, identity.id)
        MelneMexPlaybackProgressTracker.onPlaybackStarted()
        // Presence is updated only after a context has been set.
        presenceContext?.let { context -> ZunoPresenceManager.playbackStarted(context) }
        // The transition is completed last, after every start effect has been applied.
        completeTransition()
        return true
    }

    private fun applyConfirmedPause(
        identity: MelneMexPlaybackGeneration,
        preservePlayIntent: Boolean,
        source: String,
    ): Boolean {
        // An observed pause is one the player reported, and it keeps the play intent. Any other
        // pause clears the intent through onPaused. Nothing below runs unless the coordinator
        // accepts.
        val accepted = if (preservePlayIntent) {
            playbackCoordinator.onObservedPaused(identity)
        } else {
            playbackCoordinator.onPaused(identity)
        }
        if (!accepted) return false
        // Any pending reality check is dropped and its callbacks cancelled, so an older check
        // cannot act after this pause.
        getPlaybackRealityReconciler().invalidate()
        playbackRealityCheckHandler.removeCallbacksAndMessages(null)
        // Only a pause that does not preserve play intent is counted as a user action by the
        // completion watchdog.
        if (!preservePlayIntent) completionWatchdog.markUserAction()
        MelneMexPlaybackContinuation.markPaused(identity.mediaId, identity.id)
        // An observed pause keeps the play intent; any other pause is recorded as a user pause.
        if (!preservePlayIntent) {
            autoPlayState.requestUserPause(identity)
        }
        MelneMexPlaybackProgressTracker.onPlaybackPaused()
        ZunoPresenceManager.playbackStopped()
        stopCompletionWatchdog("paused_$source")
        // The wake lock is kept while a transition is in progress.
        if (!GeckoMediaBridge.state.transitioning) {
            MelneMexPlaybackWakeLock.releaseForUserPause()
        }
        MelneMexPlaybackDiagnostics.record(
            "PAUSE_EFFECT_APPLIED",
            "mediaId=${identity.mediaId} generation=${identity.id} " +
                "source=$source preservePlayIntent=$preservePlayIntent",
        )
        return true
    }

}
