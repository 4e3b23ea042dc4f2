package com.melnemex.app.engine

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings

// This file shows part 8 of 11 of the GeckoEngine object. This part covers video-ready
// checks, player session creation, video loading, search and navigation reconciliation.
// Members used here but declared in other parts:
//   fun readNewPlaybackAuthorization(generation: MelneMexPlaybackGeneration? = ..., reason: String): Boolean
//   fun beginPlaybackRequest(reason: String, mediaId: String?): Long
//   fun startTransition(direction: String, expectedIdentity: MelneMexPlaybackGeneration?, directLoadOperationId: Long?, allowRecovery: Boolean)
//   fun getRuntime(context: Context): GeckoRuntime
//   fun diagnosticNavigationUri(uri: String): String
//   private fun loadUriWithDiagnostics(session: GeckoSession, uri: String, mediaId: String?, generation: Long?, operationId: Long, origin: String)
//   private fun configureNavigationDelegate(session: GeckoSession)
//   private fun configureProgressDelegate(session: GeckoSession)
//   private fun configurePermissionDelegate(session: GeckoSession)
//   private fun configureMediaSessionDelegate(session: GeckoSession)
//   class DirectLoadOperation
object GeckoEngine {
    private var activeDirectLoadOperation: DirectLoadOperation? = null

    private var playerSession: GeckoSession? = null
    private var presenceContext: Context? = null

    private val playbackGenerations = MelneMexPlaybackGenerationCoordinator()
    private val directLoadOperationIds = AtomicLong(0L)
    private val navigationLoadCoordinator = MelneMexNavigationLoadCoordinator()
    private val navigationReconcileHandler = Handler(Looper.getMainLooper())

    private val autoPlayState = MelneMexAutoPlayState()

    private val recoveryBudget = MelneMexRecoveryBudget(1)

    /**
     * A missing generation always rejects; otherwise only a CURRENT classification is accepted.
     */
    internal fun canAcceptVideoReady(videoId: String): Boolean {
        val generation = playbackGenerations.current() ?: return false
        val mediaState = GeckoMediaBridge.state
        return MelneMexVideoReadyPolicy.classify(
            activeMediaId = generation.mediaId,
            engineMediaId = mediaState.mediaId,
            transitioning = mediaState.transitioning,
            candidateVideoId = videoId
        ) == VideoReadyDisposition.CURRENT
    }

    fun onPlayerSurfaceBound() {
        val generation = playbackGenerations.current() ?: return
        // The event is recorded only when markSurfaceBound reports a change for this generation.
        if (GeckoMediaBridge.markSurfaceBound(generation)) {
            MelneMexPlaybackDiagnostics.record(
                eventType = "SURFACE_BOUND_TO_IDENTITY",
                details = "mediaId=${generation.mediaId} generation=${generation.id}"
            )
        }
    }

    internal fun currentPlaybackIdentity(): MelneMexPlaybackGeneration? = playbackGenerations.current()

    internal fun recordAcceptedMediaSessionDeactivationDiagnostic(
        sessionId: Int,
        identity: MelneMexPlaybackGeneration?,
        operationId: Long?,
        episodeTokenHash: String
    ) {
        val details = buildString {
            append("session=$sessionId ")
            append("mediaId=${identity?.mediaId ?: "unknown"} ")
            append("generation=${identity?.id ?: "unknown"} ")
            operationId?.let { append("operationId=$it ") }
            append("episodeTokenHash=$episodeTokenHash")
        }
        // Deduplicates per session and generation. A null identity shares generation 0, so it is
        // logged once per session.
        val key = "media-session-deactivation-accepted|" +
            "$sessionId|${identity?.id ?: 0L}"
        MelneMexPlaybackDiagnostics.recordOnce(
            key = key,
            eventType = "MEDIA_SESSION_DEACTIVATION_ACCEPTED",
            details = details
        )
    }

    /**
     * The captured defaults are evaluated at call time. A caller that captures them earlier lets
     * the policy compare them with the values read now and reject a delivery whose media changed
     * in between.
     */
    internal fun isVideoReadyDeliveryValid(
        videoId: String,
        disposition: VideoReadyDisposition,
        capturedActiveMediaId: String? = playbackGenerations.current()?.mediaId,
        capturedEngineMediaId: String? = GeckoMediaBridge.state.mediaId
    ): Boolean {
        val mediaState = GeckoMediaBridge.state
        return MelneMexVideoReadyPolicy.isDeliveryValid(
            activeMediaId = playbackGenerations.current()?.mediaId,
            engineMediaId = mediaState.mediaId,
            transitioning = mediaState.transitioning,
            candidateVideoId = videoId,
            disposition = disposition,
            capturedActiveMediaId = capturedActiveMediaId,
            capturedEngineMediaId = capturedEngineMediaId
        )
    }

    /**
     * Media keeps playing while the session is inactive. A desktop user agent is paired with a
     * mobile viewport.
     */
    private fun createSessionSettings(): GeckoSessionSettings =
        GeckoSessionSettings.Builder()
            .allowJavascript(true)
            .suspendMediaWhenInactive(false)
            .userAgentMode(GeckoSessionSettings.USER_AGENT_MODE_DESKTOP)
            .viewportMode(GeckoSessionSettings.VIEWPORT_MODE_MOBILE)
            .build()

    /**
     * Both methods lock the same object monitor, so this delegation re-enters the lock safely.
     */
    @Synchronized
    fun getOrCreateSession(context: Context): GeckoSession = getOrCreatePlayerSession(context)

    @Synchronized
    fun getOrCreatePlayerSession(context: Context): GeckoSession {
        // An existing session is always reused, and the lock ensures at most one is created.
        playerSession?.let {
            Log.d("MelneMexMedia", "PLAYER_SESSION_REUSED")
            Log.d("MelneMexStartup", "SESSION_REUSED")
            return it
        }

        val sessionStartElapsed = SystemClock.elapsedRealtime()
        Log.d("MelneMexMedia", "PLAYER_SESSION_CREATING")
        Log.d("MelneMexStartup", "SESSION_CREATE_START")

        val objectCreateStart = SystemClock.elapsedRealtime()
        val session = GeckoSession(createSessionSettings())
        Log.d("MelneMexStartup", "SESSION_OBJECT_CREATE_MS value=${SystemClock.elapsedRealtime() - objectCreateStart}")
        // Delegates are attached before open and before the first load, so no early navigation or
        // media event is missed.
        configurePermissionDelegate(session)
        configureNavigationDelegate(session)
        configureProgressDelegate(session)
        configureMediaSessionDelegate(session)
        val runtime = getRuntime(context)
        val openStart = SystemClock.elapsedRealtime()
        session.open(runtime)
        Log.d("MelneMexStartup", "SESSION_OPEN_CALL_MS value=${SystemClock.elapsedRealtime() - openStart}")
        val homeLoadStart = SystemClock.elapsedRealtime()
        loadUriWithDiagnostics(
            session = session,
            uri = "https://m.youtube.com",
            mediaId = null,
            generation = null,
            operationId = 0L,
            origin = "SESSION_START"
        )
        Log.d("MelneMexStartup", "HOME_LOAD_CALL_MS value=${SystemClock.elapsedRealtime() - homeLoadStart}")
        // The field is set only after open and the home load have been issued. An exception before
        // this point leaves no session stored.
        playerSession = session
        // A new session starts with media playback unauthorized until a load authorizes it.
        MelneMexUiBridge.setMediaPlaybackAuthorized(false)

        val duration = SystemClock.elapsedRealtime() - sessionStartElapsed
        Log.d("MelneMexMedia", "PLAYER_SESSION_CREATED")
        Log.d("MelneMexStartup", "SESSION_CREATE_MS value=$duration")
        return session
    }

    fun createSession(context: Context): GeckoSession {
        // Only the application context is kept, so no Activity passed in is retained by this
        // object.
        presenceContext = context.applicationContext
        return getOrCreatePlayerSession(context)
    }

    fun searchYouTube(query: String) {
        val cleanQuery = query.trim()
        if (cleanQuery.isEmpty()) return
        Log.d("MelneMexMedia", "NATIVE_SEARCH_REQUEST query=$cleanQuery")
    }

    fun loadVideo(uri: String) {
        loadVideo(uri, registerPlaybackRequest = true)
    }

    private fun loadVideo(
        uri: String,
        registerPlaybackRequest: Boolean,
        expectedGeneration: Long? = null,
        diagnosticOperationId: Long? = null,
        loadOrigin: String = if (registerPlaybackRequest) "INITIAL" else "UNKNOWN"
    ) {
        var loadGeneration = expectedGeneration
        // The authorization check runs before any other step. A dropped load changes no
        // generation, transition or autoplay state.
        if (!readNewPlaybackAuthorization(reason = "load_video")) {
            Log.w("MelneMexMedia", "PLAYER_LOAD_VIDEO_DROPPED reason=ENTITLEMENT_REQUIRED")
            return
        }
        val individualUri = prepareIndividualPlaybackUri(uri)
        // prepareIndividualPlaybackUri returns the trimmed input on failure, so this is empty only
        // for blank input.
        if (individualUri.isEmpty()) return
        Log.d("MelneMexMedia", "PLAYER_LOAD_VIDEO uri=${diagnosticNavigationUri(individualUri)}")
        // Registering starts a new playback generation. A direct-load operation and its transition
        // exist only when the current context has a non-blank videoId; otherwise the load
        // continues without one.
        val requested = if (registerPlaybackRequest) {
            val activeId = MelneMexPlaybackContext.getCurrent()?.videoId
            val generation = beginPlaybackRequest("LOAD_VIDEO", activeId)
            loadGeneration = generation
            val mediaId = MelneMexPlaybackContext.getCurrent()?.videoId?.trim().orEmpty()
            val operation = if (mediaId.isNotEmpty()) {
                DirectLoadOperation(
                    id = directLoadOperationIds.incrementAndGet(),
                    identity = MelneMexPlaybackGeneration(generation, mediaId)
                ).also { operation ->
                    activeDirectLoadOperation = operation
                    MelneMexUiBridge.setDiagnosticPlaybackContext(operation.id, operation.identity)
                    startTransition(
                        "DIRECT_LOAD",
                        expectedIdentity = operation.identity,
                        directLoadOperationId = operation.id,
                        allowRecovery = false
                    )
                }
            } else null
            operation
        } else {
            // Without registration, a non-null expectedGeneration must still match the active
            // generation. A null expectedGeneration skips the check.
            expectedGeneration?.let { generation ->
                val activeId = MelneMexPlaybackContext.getCurrent()?.videoId
                if (!playbackGenerations.matches(activeId, generation)) {
                    MelneMexPlaybackDiagnostics.record(
                        "STALE_LOAD_IGNORED",
                        "generation=$generation activeGeneration=${playbackGenerations.current()?.id ?: 0L}"
                    )
                    return
                }
            }
            null
        }

        val mediaId = MelneMexPlaybackContext.getCurrent()?.videoId
        val generation = loadGeneration
        if (mediaId != null && generation != null) {
            MelneMexPlaybackContinuation.markLoading(mediaId, generation)
        }
        // Media playback is authorized only if play-when-ready was already requested.
        MelneMexUiBridge.setMediaPlaybackAuthorized(GeckoMediaBridge.state.requestedPlayWhenReady)
        if (generation != null && mediaId != null) {
            autoPlayState.preserveForReload(MelneMexPlaybackGeneration(generation, mediaId))
        }
        Log.d("MelneMexMedia", "PLAYER_AUTOPLAY_PENDING")
        val loadReturnStart = SystemClock.elapsedRealtime()
        // With no player session nothing is loaded, but the return-time log below is still
        // written.
        playerSession?.let { session ->
            loadUriWithDiagnostics(
                session = session,
                uri = individualUri,
                mediaId = mediaId,
                generation = generation,
                operationId = diagnosticOperationId
                    ?: requested?.id
                    ?: activeDirectLoadOperation?.id
                    ?: 0L,
                origin = loadOrigin
            )
        }
        Log.d("MelneMexMedia", "PLAYER_LOAD_URI_RETURNED elapsedMs=${SystemClock.elapsedRealtime() - loadReturnStart}")
    }

    internal fun prepareIndividualPlaybackUri(uri: String): String {
        val normalized = uri.trim()
        return runCatching {
            val parsed = Uri.parse(normalized)
            val host = parsed.host.orEmpty().lowercase(Locale.ROOT)
            // Only /watch paths on youtube.com or one of its subdomains are rewritten;
            // "notyoutube.com" fails both host tests. Every other URI comes back trimmed but
            // otherwise unchanged.
            if (parsed.path != "/watch" || (host != "youtube.com" && !host.endsWith(".youtube.com"))) {
                return@runCatching normalized
            }
            val removedParameters = setOf("list", "index", "start_radio")
            val builder = parsed.buildUpon().clearQuery()
            parsed.queryParameterNames.forEach { name ->
                if (name in removedParameters || name == "autoplay") return@forEach
                // getQueryParameters keeps every value of a repeated name, so multi-valued
                // parameters survive in their original order.
                parsed.getQueryParameters(name).forEach { value ->
                    builder.appendQueryParameter(name, value)
                }
            }
            builder.appendQueryParameter("autoplay", "1").build().toString()
        }.getOrDefault(normalized)
    }

    private fun scheduleNavigationReconciliation(
        operationId: Long,
        mediaId: String,
        generation: Long
    ) {
        // Clears every pending callback on this handler first. Only the most recent operation's
        // deadline can fire, and an older operation is never reconciled late.
        navigationReconcileHandler.removeCallbacksAndMessages(null)
        val deadline = SystemClock.elapsedRealtime() + 750L
        MelneMexPlaybackDiagnostics.record(
            "NAVIGATION_RECONCILIATION_DEADLINE_SCHEDULED",
            "operationId=$operationId mediaId=$mediaId generation=$generation " +
                "deadlineMonotonicMs=$deadline " +
                "delayMs=750"
        )
        navigationReconcileHandler.postDelayed(
            {
                MelneMexPlaybackDiagnostics.record(
                    "NAVIGATION_RECONCILIATION_DEADLINE_FIRED",
                    "operationId=$operationId mediaId=$mediaId generation=$generation"
                )
                reconcileNavigationOperation(operationId, mediaId, generation)
            },
            750L
        )
    }

    private fun reconcileNavigationOperation(operationId: Long, mediaId: String, generation: Long) {
        val mediaState = GeckoMediaBridge.state
        // Counts as recovery only while a transition is running and this exact mediaId and
        // generation pair has already spent recovery budget.
        val recoveryInProgress = mediaState.transitioning &&
            recoveryBudget.usedFor(MelneMexPlaybackGeneration(generation, mediaId)) > 0
        val decision = navigationLoadCoordinator.reconcile(
            completedOperationId = operationId,
            mediaId = mediaId,
            generation = generation,
            playing = mediaState.playing,
            requestedPlayWhenReady = mediaState.requestedPlayWhenReady,
            strictPlaybackConfirmed = mediaState.videoReady,
            recoveryInProgress = recoveryInProgress
        )
        // Only FULL_LOAD and WAIT act here; any other decision leaves state untouched.
        if (decision == MelneMexNavigationLoadCoordinator.Decision.FULL_LOAD) {
            requestNavigationFullLoad(
                operationId,
                "TIMEOUT_UNCONFIRMED",
                loadOrigin = "NAVIGATION_FALLBACK"
            )
        } else if (decision == MelneMexNavigationLoadCoordinator.Decision.WAIT) {
            MelneMexPlaybackDiagnostics.record(
                "NAVIGATION_RECONCILE_WAIT",
                "operationId=$operationId mediaId=$mediaId generation=$generation " +
                    "videoReady=${mediaState.videoReady} playing=${mediaState.playing} " +
                    "recoveryInProgress=$recoveryInProgress"
            )
        }
    }

    private fun requestNavigationFullLoad(
        operationId: Long,
        reason: String,
        loadOrigin: String = "NAVIGATION_FALLBACK"
    ) {
        // A full load applies only to the operation the coordinator still tracks. A superseded id
        // returns silently and records nothing.
        val operation = navigationLoadCoordinator.status()
            ?.takeIf { it.id == operationId } ?: return
        // When startFullLoad refuses, the refusal is recorded as an ignored recovery and no load
        // happens.
        if (!navigationLoadCoordinator.startFullLoad(operationId, operation.mediaId, operation.generation)) {
            MelneMexPlaybackDiagnostics.record(
                "RECOVERY",
                "operationId=$operationId mediaId=${operation.mediaId} generation=${operation.generation} reason=$reason action=ignored"
            )
            return
        }
        MelneMexPlaybackDiagnostics.record(
            "FULL_LOAD",
            "operationId=$operationId mediaId=${operation.mediaId} generation=${operation.generation} reason=$reason"
        )
        // Passes the operation's own generation without registering a new request. loadVideo then
        // drops this load as stale if a newer generation has replaced it.
        loadVideo(
            uri = operation.fallbackUri,
            registerPlaybackRequest = false,
            expectedGeneration = operation.generation,
            diagnosticOperationId = operation.id,
            loadOrigin = loadOrigin
        )
    }

    private fun handleNavigationResult(
        result: MelneMexUiBridge.NavigationResult,
        cleanVideoId: String,
        generation: Long,
        operationId: Long
    ) {
        val decision = navigationLoadCoordinator.onSpaResult(
            completedOperationId = result.operationId,
            success = result.success,
            reason = result.reason
        )
        MelneMexPlaybackDiagnostics.record(
            eventType = "SPA_RESULT",
            details = "operationId=${result.operationId} mediaId=${result.videoId} generation=$generation " +
                "success=${result.success} reason=${result.reason} " +
                "monotonicMs=${SystemClock.elapsedRealtime()}"
        )
        // WAIT means the in-page navigation is still plausible, so a 750 ms deadline re-checks
        // playback. Any other decision falls back to a full load, and a blank reason is recorded
        // as SPA_FAILURE.
        if (decision == MelneMexNavigationLoadCoordinator.Decision.WAIT) {
            Log.d("MelneMexMedia", "FAST_NAV_SUCCESS videoId=${result.videoId} method=${result.method}")
            if (result.reason == "TIMEOUT") {
                MelneMexPlaybackDiagnostics.record(
                    eventType = "SPA_TIMEOUT",
                    details = "operationId=$operationId mediaId=$cleanVideoId " +
                        "generation=$generation monotonicMs=${SystemClock.elapsedRealtime()}"
                )
            }
            scheduleNavigationReconciliation(operationId, cleanVideoId, generation)
            return
        }

        Log.w("MelneMexMedia", "FAST_NAV_FALLBACK videoId=$cleanVideoId reason=${result.reason}")
        requestNavigationFullLoad(
            operationId,
            result.reason.ifBlank { "SPA_FAILURE" },
            loadOrigin = "NAVIGATION_FALLBACK"
        )
    }

}
