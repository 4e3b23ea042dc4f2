/*
 * Connects the native player to a GeckoView web extension over one WebExtension port. Incoming
 * JSON messages go through handlePortMessage, which checks document context and episode tokens and
 * then passes video-ready, stall, content-unavailable, recommendation, playlist, navigation and
 * reconciliation results on to GeckoEngine, the Zuno state holders and registered listeners.
 * Outgoing requests are JSON messages posted on the current port; the navigation, recommendation,
 * playlist, playback-start and reconciliation requests return false when no port is connected. The
 * episode token, authorization flag and diagnostic context are kept in fields so that a new
 * connection or a resync request gets them again. Requests that wait for an answer sit in id-keyed
 * maps until a matching result arrives or a main-looper Handler timeout fires; navigations also
 * end when their port disconnects.
 */
package com.melnemex.app.engine

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.melnemex.app.data.ZunoPlaylistState
import com.melnemex.app.data.ZunoRecommendationItem
import com.melnemex.app.data.ZunoRecommendationState
import org.json.JSONObject
import org.mozilla.geckoview.WebExtension
import java.util.concurrent.CopyOnWriteArraySet

/**
 * One shared instance holds all bridge state for the process. Two monitors guard it: the object
 * itself for navigations, episodes and authorization, and pendingMediaReconciliations for
 * reconciliation requests.
 */
object MelneMexUiBridge {
    private const val TAG = "MelneMexUiBridge"
    private const val NATIVE_APP = "melnemex"
    /**
     * Used by both kinds of wait. An unanswered navigation is failed with TIMEOUT 2,500 ms after
     * it is sent, and an unanswered reconciliation is completed with null after the same delay.
     */
    private const val NAVIGATION_TIMEOUT_MS = 2_500L

    /**
     * Outcome handed to navigateVideoAwaitResult callbacks. It is either parsed from a
     * PROJECT_PLAYER_NAVIGATE_RESULT message or built locally with success false and reason
     * TIMEOUT or DISCONNECTED; method and reason default to empty strings.
     */
    data class NavigationResult(
            val operationId: Long,
            val videoId: String,
            val success: Boolean,
            val method: String = "",
            val reason: String = ""
    )

    /**
     * Current extension port, or null when none is connected. onConnect sets it, and only the
     * disconnect of that same instance clears it. Each sender reads it once into a local, so the
     * send uses one consistent port even if a disconnect happens meanwhile.
     */
    @Volatile internal var port: WebExtension.Port? = null
    /**
     * Main-looper Handler. Posted listener notifications, navigation callbacks and all request
     * timeouts run on the main thread through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val videoReadyListeners = CopyOnWriteArraySet<VideoReadyListener>()
    /**
     * Last trimmed video id announced by publishVideoReady, or empty for none. publishVideoReady
     * skips an id equal to it, so a video is announced once until clearReadyVideoId or a failed
     * main-thread re-check resets it.
     */
    @Volatile var readyVideoId: String = ""
        private set
    /**
     * Identity snapshots taken when readyVideoId was set. addVideoReadyListener passes them to
     * GeckoEngine.isVideoReadyDeliveryValid, so a late subscriber gets the stored id only while it
     * still matches the playback it was captured for.
     */
    @Volatile private var readyVideoCapturedActiveMediaId: String? = null
    @Volatile private var readyVideoCapturedEngineMediaId: String? = null
    @Volatile private var readyVideoCapturedDocumentEpoch: String? = null
    /**
     * Disposition of the stored ready video; addVideoReadyListener treats null as STALE.
     */
    @Volatile private var readyVideoDisposition: VideoReadyDisposition? = null
    /**
     * Per-episode ready and ended evidence. beginMediaEpisode, accepted document contexts and
     * clearTerminalMediaEvidence each start a new episode in it.
     */
    private val terminalEvidence = MelneMexTerminalEvidence()
    /**
     * Decides which document epoch and owner (tab:frame) page messages are accepted from. Only
     * PROJECT_PLAYER_DOCUMENT_CONTEXT messages offer it a new context.
     */
    private val documentContextPolicy = MelneMexDocumentContextPolicy()
    /**
     * Key of the last VIDEO_READY_DECISION record, used to drop an identical record that repeats
     * immediately.
     */
    @Volatile private var lastVideoReadyDecisionKey: String? = null
    /**
     * Video id of a more-recommendations request that was sent and not yet answered. It is set
     * after a successful send and cleared when recommendations for that same id arrive.
     */
    @Volatile private var recommendationRequestInFlightVideoId: String? = null
    /**
     * Token of the current media episode, trimmed, or null when unset. Playback-start and
     * reconciliation requests need it, content-unavailable messages must carry it exactly, and it
     * is replayed to every new port.
     */
    @Volatile private var expectedEpisodeToken: String? = null
    /**
     * Outstanding reconciliation requests by request id, guarded by synchronizing on the map
     * itself rather than on the object. Entries leave on an accepted result, on the timeout, or on
     * a failed send.
     */
    internal val pendingMediaReconciliations = LinkedHashMap<Long, PendingMediaReconciliation>()
    /**
     * Last issued reconciliation id. It is incremented under the map's lock, so ids start at 1 and
     * a result without a requestId (read as 0) never matches.
     */
    @Volatile private var reconciliationRequestSequence = 0L
    private val pendingNavigations = LinkedHashMap<Long, PendingNavigation>()

    // Oynatma takılma durumu; yeni abone olan dinleyici `isPlaybackStalled`'ın anlık
    //   değerini hemen alır.
    fun interface PlaybackStallListener {
        fun onPlaybackStallChanged(stalled: Boolean)
    }

    /**
     * Copy-on-write set, so the main-thread notification loop can iterate while listeners are
     * added or removed on other threads.
     */
    private val playbackStallListeners = CopyOnWriteArraySet<PlaybackStallListener>()

    /**
     * Last stall state reported by an accepted document. It changes only through
     * publishPlaybackStalled.
     */
    @Volatile var isPlaybackStalled: Boolean = false
        private set

    // Kayıtlı hazır video hâlâ geçerli bir teslimatsa yeni dinleyiciye hemen iletilir.
    fun addVideoReadyListener(listener: VideoReadyListener) {
        // The replay below runs synchronously on the caller's thread, unlike publishVideoReady's
        // notifications, which are posted to the main thread.
        videoReadyListeners += listener
        // Read once, so the validity check and the delivered id refer to the same value even if
        // readyVideoId changes meanwhile.
        val capturedVideoId = readyVideoId
        if (
            capturedVideoId.isNotBlank() &&
            GeckoEngine.isVideoReadyDeliveryValid(
                capturedVideoId,
                readyVideoDisposition ?: VideoReadyDisposition.STALE,
                readyVideoCapturedActiveMediaId,
                readyVideoCapturedEngineMediaId
            )
        ) {
            listener.onVideoReady(capturedVideoId)
        }
    }

    fun removeVideoReadyListener(listener: VideoReadyListener) {
        videoReadyListeners -= listener
    }

    /**
     * Resets all ready-video state together, so the next publishVideoReady call for any id,
     * including the same one, is announced again.
     */
    fun clearReadyVideoId() {
        readyVideoId = ""
        readyVideoDisposition = null
        readyVideoCapturedActiveMediaId = null
        readyVideoCapturedEngineMediaId = null
        readyVideoCapturedDocumentEpoch = null
        Log.d(TAG, "UI_BRIDGE_VIDEO_READY_CLEARED")
    }

    fun hasTerminalMediaEvidence(mediaId: String): Boolean {
        return terminalEvidence.has(mediaId)
    }

    fun consumeTerminalMediaEvidence(mediaId: String): Boolean {
        return terminalEvidence.consume(mediaId)
    }

    /**
     * Starts a fresh evidence episode without a token, unlike beginMediaEpisode, which passes the
     * expected token.
     */
    fun clearTerminalMediaEvidence() {
        terminalEvidence.beginEpisode()
    }

    /**
     * Sets the token for a new media episode. Blank input becomes null, e.g. "  ab " becomes "ab"
     * and "   " becomes null. A changed token clears terminalAuthorizationEpisodeToken, so a
     * revocation of the previous episode is not flagged terminal for the new one. Evidence then
     * restarts under the token. A non-null token is pushed to a connected port at once; with no
     * port, onConnect sends it later.
     */
    @Synchronized
    fun beginMediaEpisode(expectedToken: String? = null) {
        val token = expectedToken?.trim()?.takeIf(String::isNotEmpty)
        if (token != expectedEpisodeToken) {
            terminalAuthorizationEpisodeToken = null
        }
        expectedEpisodeToken = token
        terminalEvidence.beginEpisode(expectedEpisodeToken)
        val currentToken = expectedEpisodeToken
        if (currentToken != null) {
            port?.let { postExpectedEpisodeToken(it, currentToken) }
        }
    }

    /**
     * Asks the page what media it is actually playing for the given playback generation. Returns
     * false without a port or episode token, or if the send throws. The callback gets the parsed
     * result when a matching PROJECT_PLAYER_MEDIA_RECONCILIATION_RESULT arrives, or null on the
     * main thread once NAVIGATION_TIMEOUT_MS passes with the entry still pending.
     */
    internal fun requestMediaReconciliation(
        identity: MelneMexPlaybackGeneration,
        onResult: (MediaReconciliation?) -> Unit,
        onRequestId: ((Long) -> Unit)? = null
    ): Boolean {
        val currentPort = port ?: return false
        val token = expectedEpisodeToken ?: return false
        // Id allocation, registration and onRequestId run under one lock before the message is
        // sent, so the caller knows the id before any result can arrive.
        val requestId = synchronized(pendingMediaReconciliations) {
            reconciliationRequestSequence += 1L
            reconciliationRequestSequence.also {
                pendingMediaReconciliations[it] = PendingMediaReconciliation(
                    it,
                    identity,
                    token,
                    onResult
                )
                onRequestId?.invoke(it)
            }
        }
        // The timeout is armed before sending. If the send then fails, the catch removes the
        // entry, and this runnable later finds nothing and does nothing.
        handler.postDelayed({
            val pending = synchronized(pendingMediaReconciliations) {
                pendingMediaReconciliations.remove(requestId)
            }
            pending?.let {
                MelneMexPlaybackDiagnostics.record(
                    "MEDIA_RECONCILIATION_TIMEOUT",
                    "requestId=$requestId mediaId=${it.identity.mediaId} generation=${it.identity.id}"
                )
                // A timed-out request reports null to its callback.
                it.callback(null)
            }
        }, NAVIGATION_TIMEOUT_MS)
        return try {
            // The result handler later requires this same token and media id, together with the
            // same active generation.
            currentPort.postMessage(
                JSONObject().apply {
                    put("type", "PROJECT_PLAYER_MEDIA_RECONCILIATION_REQUEST")
                    put("requestId", requestId)
                    put("mediaId", identity.mediaId)
                    put("generation", identity.id)
                    put("episodeToken", token)
                }
            )
            MelneMexPlaybackDiagnostics.record(
                "STOP_RECONCILIATION_REQUESTED",
                "requestId=$requestId mediaId=${identity.mediaId} " +
                    "generation=${identity.id} episodeToken=$token"
            )
            true
        } catch (error: Exception) {
            synchronized(pendingMediaReconciliations) {
                pendingMediaReconciliations.remove(requestId)
            }
            MelneMexPlaybackDiagnostics.record(
                "STOP_RECONCILIATION_UNAVAILABLE",
                "reason=${error.javaClass.simpleName}"
            )
            false
        }
    }

    /**
     * Receives new port connections from the extension. Each connection replaces the stored port
     * and then gets the stored episode token, the current authorization flag and the diagnostic
     * context, so a reconnecting page starts with the state the previous port had.
     */
    val messageDelegate = object : WebExtension.MessageDelegate {
        override fun onConnect(connectedPort: WebExtension.Port) {
            Log.d(TAG, "UI_BRIDGE_CONNECTED name=${connectedPort.name}")
            port = connectedPort
            MelneMexPlaybackDiagnostics.record(
                "UI_PORT_CONNECTED",
                "portConnected=true name=${connectedPort.name}"
            )
            connectedPort.setDelegate(MelneMexUiBridgePortDelegate())
            val token = expectedEpisodeToken
            // Authorization is sent only together with an episode token; without one, nothing is
            // sent and the skip is recorded.
            if (token != null) {
                postExpectedEpisodeToken(connectedPort, token)
                postMediaPlaybackAuthorization(
                    connectedPort,
                    mediaPlaybackAuthorized,
                    episodeToken = token
                )
            } else {
                MelneMexPlaybackDiagnostics.record(
                    "UI_AUTHORIZATION_SKIPPED",
                    "reason=NO_CORRELATED_EPISODE_CONNECT"
                )
            }
            // The diagnostic context is replayed even when there is no episode token.
            val context = diagnosticPlaybackContext
            if (context != null) {
                postDiagnosticPlaybackContext(connectedPort, context)
            }
        }
    }

    /**
     * The current state is delivered on the caller's thread, whereas later changes arrive through
     * the main-thread Handler.
     */
    fun addPlaybackStallListener(listener: PlaybackStallListener) {
        playbackStallListeners += listener
        listener.onPlaybackStallChanged(isPlaybackStalled)
    }

    fun removePlaybackStallListener(listener: PlaybackStallListener) {
        playbackStallListeners -= listener
    }

    /**
     * Repeated reports of the same state are dropped, so listeners see only transitions. Each
     * transition is posted to the main thread with the value captured at this call.
     */
    private fun publishPlaybackStalled(stalled: Boolean) {
        if (isPlaybackStalled == stalled) return
        isPlaybackStalled = stalled
        Log.d(TAG, if (stalled) "UI_BRIDGE_PLAYBACK_STALLED" else "UI_BRIDGE_PLAYBACK_RESUMED")
        handler.post {
            for (listener in playbackStallListeners) {
                listener.onPlaybackStallChanged(stalled)
            }
        }
    }

    /**
     * Stores a newly accepted ready video and notifies listeners on the main thread after checking
     * it again there. Blank ids, and an id equal to the current readyVideoId, return early.
     */
    private fun publishVideoReady(
        videoId: String,
        disposition: VideoReadyDisposition,
        documentEpoch: String?
    ) {
        val normalizedVideoId = videoId.trim()
        if (normalizedVideoId.isEmpty()) return
        if (readyVideoId == normalizedVideoId) return
        readyVideoId = normalizedVideoId
        readyVideoDisposition = disposition
        // Active and engine media ids are captured now, at acceptance, and checked again inside
        // the posted block, because playback can change before the main thread runs it.
        val state = GeckoMediaBridge.state
        val capturedActiveMediaId = GeckoEngine.currentPlaybackIdentity()?.mediaId
        val capturedCallbackMediaId = state.mediaId
        readyVideoCapturedActiveMediaId = capturedActiveMediaId
        readyVideoCapturedEngineMediaId = capturedCallbackMediaId
        readyVideoCapturedDocumentEpoch = documentEpoch
        Log.d(TAG, "UI_BRIDGE_VIDEO_READY videoId=$normalizedVideoId")
        handler.post {
            val intakeStillExact = GeckoEngine.isVideoReadyDeliveryValid(
                normalizedVideoId,
                disposition,
                capturedActiveMediaId,
                capturedCallbackMediaId
            )
            val activeOwner = documentContextPolicy.getActiveOwner()
            // A null epoch skips the document check. Otherwise the epoch must still be accepted
            // for the active owner, and a null owner is passed as an empty string.
            val freshDocument = documentEpoch == null ||
                documentContextPolicy.accepts(
                    documentEpoch,
                    activeOwner.orEmpty()
                )
            if (intakeStillExact && freshDocument) {
                videoReadyListeners.forEach { it.onVideoReady(normalizedVideoId) }
            } else if (readyVideoId == normalizedVideoId) {
                readyVideoId = ""
                readyVideoDisposition = null
                readyVideoCapturedActiveMediaId = null
                readyVideoCapturedEngineMediaId = null
                readyVideoCapturedDocumentEpoch = null
            }
        }
    }

    /**
     * Entry point for all extension messages. Anything that is not a JSONObject is parsed from
     * toString(), and unparsable input is logged and dropped. Dispatch is by the type string;
     * unknown or missing types have no effect. Most page-state messages first pass
     * acceptDocumentBoundMessage. Recommendations, playlist items, navigation results,
     * authorization resync and authorization-delivery diagnostics are handled without a document
     * check.
     */
    internal fun handlePortMessage(message: Any) {
        val json = when (message) {
            is JSONObject -> message
            else -> try {
                JSONObject(message.toString())
            } catch (error: Exception) {
                Log.w(TAG, "UI_BRIDGE_MESSAGE_IGNORED reason=INVALID_JSON")
                return
            }
        }

        when (json.optString("type")) {
            "PROJECT_PLAYER_NATIVE_BRIDGE_READY" -> {
                Log.d(TAG, "UI_BRIDGE_READY")
                return
            }
            "PROJECT_PLAYER_DOCUMENT_CONTEXT" -> {
                // A context is taken only with a non-blank epoch, a complete owner and the
                // policy's approval. Acceptance then restarts terminal evidence under the current
                // episode token.
                val epoch = json.optString("documentEpoch").trim()
                val owner = documentOwner(json)
                if (
                    epoch.isBlank() ||
                    owner == null ||
                    !documentContextPolicy.acceptContext(epoch, owner)
                ) {
                    return
                }
                terminalEvidence.beginEpisode(expectedEpisodeToken)
                MelneMexPlaybackDiagnostics.record(
                    "UI_DOCUMENT_CONTEXT_ACCEPTED",
                    "documentEpoch=$epoch portConnected=${port != null}"
                )
                return
            }
            "PROJECT_PLAYER_PLAYBACK_DIAGNOSTIC" -> {
                if (acceptDocumentBoundMessage(json, "PLAYBACK_DIAGNOSTIC")) {
                    recordJsDiagnostic(json)
                }
                return
            }
            "PROJECT_PLAYER_MEDIA_AUTHORIZATION_DELIVERY_DIAGNOSTIC" -> {
                // Unlike PLAYBACK_DIAGNOSTIC, this diagnostic is recorded without a
                // document-context check.
                recordJsDiagnostic(json)
                return
            }
            "PROJECT_PLAYER_MEDIA_PLAYBACK_AUTHORIZATION_REQUEST" -> {
                Log.d(
                    TAG,
                    "UI_BRIDGE_MEDIA_AUTHORIZATION_RESYNC_REQUEST " +
                        "authorized=$mediaPlaybackAuthorized"
                )
                // The page asks for the current state again. The token and authorization are sent
                // exactly as on connect, and nothing is sent when there is no port.
                val resyncPort = port
                if (resyncPort != null) {
                    val token = expectedEpisodeToken
                    if (token != null) {
                        postExpectedEpisodeToken(resyncPort, token)
                        postMediaPlaybackAuthorization(
                            resyncPort,
                            mediaPlaybackAuthorized,
                            episodeToken = token
                        )
                    } else {
                        MelneMexPlaybackDiagnostics.record(
                            "UI_AUTHORIZATION_SKIPPED",
                            "reason=NO_CORRELATED_EPISODE_RESYNC"
                        )
                    }
                }
                return
            }
            "PROJECT_PLAYER_VIDEO_READY" -> {
                // Checks run in this order: document context, non-blank episode token, the state
                // snapshot record, non-empty id, engine acceptance plus evidence binding, and then
                // the engine's disposition. Only a CURRENT disposition reaches publishVideoReady.
                // Every rejection after the token check is recorded as a decision.
                if (!acceptDocumentBoundMessage(json, "VIDEO_READY")) {
                    recordVideoReadyDecision(json, "rejected", "STALE_DOCUMENT_CONTEXT")
                    return
                }
                val videoId = json.optString("videoId").trim()
                val documentEpoch = json.optString("documentEpoch").trim()
                val callbackEpisodeToken = json.optString("episodeToken").trim()
                // Without an episode token the ready event is ignored entirely.
                if (callbackEpisodeToken.isBlank()) return
                MelneMexPlaybackDiagnostics.record(
                    "JS_VIDEO_READY_STATE",
                    "documentEpoch=$documentEpoch episodeToken=$callbackEpisodeToken " +
                        "mediaId=$videoId readyState=${json.optInt("readyState", 0)} " +
                        "paused=${json.optBoolean("paused", false)} " +
                        "ended=${json.optBoolean("ended", false)} " +
                        "currentTimeMs=${json.optLong("currentTimeMs", 0L)} " +
                        "durationMs=${json.optLong("durationMs", 0L)} " +
                        "videoWidth=${json.optInt("videoWidth", 0)} " +
                        "videoHeight=${json.optInt("videoHeight", 0)} " +
                        "visibility=${json.optString("visibility", "unknown")}"
                )
                if (videoId.isEmpty()) {
                    recordVideoReadyDecision(json, "rejected", "EMPTY_MEDIA_ID")
                    Log.w(TAG, "UI_BRIDGE_VIDEO_READY_IGNORED reason=EMPTY_VIDEO_ID")
                    return
                }
                // Because of ||, bindReady runs only when the engine accepts the id, so evidence
                // is bound only for ids the engine would take.
                if (!GeckoEngine.canAcceptVideoReady(videoId) ||
                    !terminalEvidence.bindReady(videoId, callbackEpisodeToken)
                ) {
                    GeckoEngine.onRejectedVideoReady(videoId)
                    recordVideoReadyDecision(json, "rejected", "IDENTITY_OR_EPISODE")
                    MelneMexPlaybackDiagnostics.record(
                        "STALE_VIDEO_READY_IGNORED",
                        "mediaId=$videoId reason=EPISODE_OR_IDENTITY"
                    )
                    return
                }
                // onVideoReady is called only after both checks pass, and its disposition alone
                // decides publication.
                val disposition = GeckoEngine.onVideoReady(videoId)
                if (disposition == VideoReadyDisposition.CURRENT) {
                    recordVideoReadyDecision(json, "accepted", "CURRENT_IDENTITY")
                    publishVideoReady(videoId, disposition, documentEpoch)
                    return
                }
                recordVideoReadyDecision(json, "rejected", disposition.name)
                return
            }
            "PROJECT_PLAYER_CONTENT_UNAVAILABLE" -> {
                if (acceptDocumentBoundMessage(json, "CONTENT_UNAVAILABLE")) {
                    val videoId = json.optString("videoId").trim()
                    val callbackEpisodeToken = json.optString("episodeToken").trim()
                    // Reason and source become upper-case [A-Z0-9_] tokens capped at 48 and 32
                    // characters. For example, " video unavailable!" becomes "VIDEO_UNAVAILABLE_".
                    val reason = json.optString("reason", "CONTENT_UNAVAILABLE")
                        .trim()
                        .uppercase()
                        .replace(Regex("[^A-Z0-9_]+"), "_")
                        .take(48)
                    val source = json.optString("source", "PROVIDER")
                        .trim()
                        .uppercase()
                        .replace(Regex("[^A-Z0-9_]+"), "_")
                        .take(32)
                    // The token must equal expectedEpisodeToken exactly. A blank id or token, or a
                    // token from another episode, is recorded as ignored and never reaches
                    // GeckoEngine.
                    if (videoId.isNotBlank() &&
                        callbackEpisodeToken.isNotBlank() &&
                        callbackEpisodeToken == expectedEpisodeToken
                    ) {
                        MelneMexPlaybackDiagnostics.record(
                            "JS_CONTENT_UNAVAILABLE",
                            "mediaId=$videoId reason=$reason source=$source"
                        )
                        GeckoEngine.onProviderContentUnavailable(videoId, reason, source)
                        return
                    }
                    MelneMexPlaybackDiagnostics.record(
                        "UI_MESSAGE_IGNORED",
                        "type=CONTENT_UNAVAILABLE reason=EPISODE_CONTEXT"
                    )
                }
                return
            }
            "PROJECT_PLAYER_RECOMMENDATIONS" -> {
                // A missing array publishes an empty list. Entries that are not objects, or that
                // have a blank videoId, are skipped, and position defaults to the array index.
                // Example: [{videoId:a}, 5, {videoId:""}, {videoId:b, position:9}] yields a at 0
                // and b at 9.
                val videoId = json.optString("currentVideoId").trim()
                if (videoId.isEmpty()) {
                    Log.w(TAG, "UI_BRIDGE_RECOMMENDATIONS_IGNORED reason=EMPTY_VIDEO_ID")
                    return
                }
                val items = json.optJSONArray("recommendations")
                    ?.let { array -> buildList {
                        for (index in 0 until array.length()) {
                            val item = array.optJSONObject(index) ?: continue
                            val itemVideoId = item.optString("videoId").trim()
                            if (itemVideoId.isEmpty()) continue
                            add(ZunoRecommendationItem(
                                position = item.optInt("position", index),
                                videoId = itemVideoId,
                                title = item.optString("title"),
                                artist = item.optString("artist"),
                                thumbnailUrl = item.optString("thumbnailUrl"),
                                videoUrl = item.optString("videoUrl")
                            ))
                        }
                    } } ?: emptyList()
                Log.d(
                    TAG,
                    "UI_BRIDGE_RECOMMENDATIONS_RECEIVED videoId=$videoId count=${items.size}"
                )
                // Only an answer for the marked id ends the in-flight request. Recommendations for
                // another video leave requestMoreRecommendations refusing the marked id.
                if (recommendationRequestInFlightVideoId == videoId) {
                    recommendationRequestInFlightVideoId = null
                }
                // Items go to the engine first and are then published to ZunoRecommendationState.
                GeckoEngine.acceptRecommendations(videoId, items)
                ZunoRecommendationState.publish(videoId, items)
                return
            }
            "PROJECT_PLAYER_PLAYLIST_ITEMS" -> {
                // Both ids must be present. Parsing matches the recommendations branch, except
                // that newlines in titles and artists become spaces and every string is trimmed.
                val videoId = json.optString("currentVideoId").trim()
                val playlistId = json.optString("playlistId").trim()
                if (videoId.isEmpty() || playlistId.isEmpty()) {
                    Log.w(TAG, "UI_BRIDGE_PLAYLIST_ITEMS_IGNORED reason=EMPTY_CONTEXT")
                    return
                }
                val items = json.optJSONArray("items")
                    ?.let { array -> buildList {
                        for (index in 0 until array.length()) {
                            val item = array.optJSONObject(index) ?: continue
                            val itemVideoId = item.optString("videoId").trim()
                            if (itemVideoId.isEmpty()) continue
                            add(ZunoRecommendationItem(
                                position = item.optInt("position", index),
                                videoId = itemVideoId,
                                title = item.optString("title")
                                    .replace('\n', ' ').trim(),
                                artist = item.optString("artist")
                                    .replace('\n', ' ').trim(),
                                thumbnailUrl = item.optString("thumbnailUrl").trim(),
                                videoUrl = item.optString("videoUrl").trim()
                            ))
                        }
                    } } ?: emptyList()
                Log.d(
                    TAG,
                    "UI_BRIDGE_PLAYLIST_ITEMS_RECEIVED " +
                        "videoId=$videoId playlistId=$playlistId count=${items.size}"
                )
                ZunoPlaylistState.publish(videoId, playlistId, items)
                return
            }
            "PROJECT_PLAYER_PLAYBACK_STALLED" -> {
                // Stall and resume reports from a rejected document are dropped, so they never
                // change isPlaybackStalled.
                if (acceptDocumentBoundMessage(json, "PLAYBACK_STALLED")) {
                    publishPlaybackStalled(true)
                }
                return
            }
            "PROJECT_PLAYER_PLAYBACK_RESUMED" -> {
                if (acceptDocumentBoundMessage(json, "PLAYBACK_RESUMED")) {
                    publishPlaybackStalled(false)
                }
                return
            }
            "PROJECT_PLAYER_MEDIA_ENDED" -> {
                if (acceptDocumentBoundMessage(json, "MEDIA_ENDED")) {
                    val documentEpoch = json.optString("documentEpoch").trim()
                    val videoId = json.optString("videoId").trim()
                    val callbackEpisodeToken = json.optString("episodeToken").trim()
                    // An end report counts only for the active media id and when
                    // terminalEvidence.acceptEnded takes it for the callback token. Beyond that
                    // call, acceptance only adds a diagnostic record.
                    val activeIdentity = GeckoEngine.currentPlaybackIdentity()
                    val identityCurrent = videoId.isNotBlank() &&
                        videoId == activeIdentity?.mediaId
                    if (!identityCurrent ||
                        !terminalEvidence.acceptEnded(videoId, callbackEpisodeToken)
                    ) {
                        return
                    }
                    MelneMexPlaybackDiagnostics.record(
                        "GECKO_MEDIA_ENDED_EVIDENCE",
                        "mediaId=$videoId documentEpoch=$documentEpoch"
                    )
                }
                return
            }
            "PROJECT_PLAYER_MEDIA_RECONCILIATION_RESULT" -> {
                if (!acceptDocumentBoundMessage(json, "MEDIA_RECONCILIATION_RESULT")) {
                    return
                }
                // A missing requestId reads as 0, which no request uses. The entry is looked up
                // here, not removed, so a result that fails the checks below leaves it waiting for
                // another result or the timeout.
                val requestId = json.optLong("requestId")
                val pending = synchronized(pendingMediaReconciliations) {
                    pendingMediaReconciliations[requestId]
                }
                if (pending != null) {
                    // Times arrive in seconds and are stored as non-negative milliseconds:
                    // position 12.3456 gives 12345, and -1 gives 0. A missing generation reads as
                    // Long.MIN_VALUE and becomes null. elementId, bindingCycle and loadCycle of 0
                    // or missing become null. requestedMediaId defaults to the pending request's
                    // media id, and mediaOrigin keeps its default.
                    val result = MediaReconciliation(
                        requestId = requestId,
                        requestedMediaId = json.optString(
                            "requestedMediaId",
                            pending.identity.mediaId
                        ).trim(),
                        observedUrlVideoId = json.optString("observedUrlVideoId")
                            .trim()
                            .takeIf(String::isNotBlank),
                        observedContentId = json.optString("observedContentId")
                            .trim()
                            .takeIf(String::isNotBlank),
                        observationSource = json.optString("observationSource", "unknown")
                            .trim()
                            .ifBlank { "unknown" },
                        episodeToken = json.optString("episodeToken").trim(),
                        ended = json.optBoolean("ended", false),
                        paused = json.optBoolean("paused", false),
                        positionMs = (json.optDouble("position", 0.0) * 1_000.0).toLong().coerceAtLeast(0L),
                        durationMs = (json.optDouble("duration", 0.0) * 1_000.0).toLong().coerceAtLeast(0L),
                        responseGeneration = json.optLong("generation", Long.MIN_VALUE)
                            .takeIf { it != Long.MIN_VALUE },
                        documentEpoch = json.optString("documentEpoch").trim().takeIf { it.isNotBlank() },
                        elementId = json.optLong("elementId").takeIf { it > 0L },
                        bindingCycle = json.optLong("bindingCycle").takeIf { it > 0L },
                        loadCycle = json.optLong("loadCycle").takeIf { it > 0L },
                    )
                    val activeIdentity = GeckoEngine.currentPlaybackIdentity()
                    // Delivered only while the same playback generation is still active, and only
                    // when the reply's non-blank token and requested media id match those captured
                    // when the request was sent.
                    if (activeIdentity == pending.identity &&
                        result.episodeToken.isNotBlank() &&
                        result.episodeToken == pending.episodeToken &&
                        result.requestedMediaId == pending.identity.mediaId
                    ) {
                        synchronized(pendingMediaReconciliations) {
                            pendingMediaReconciliations.remove(requestId)
                        }
                        pending.callback(result)
                    } else {
                        MelneMexPlaybackDiagnostics.record(
                            "UI_MESSAGE_IGNORED",
                            "type=MEDIA_RECONCILIATION_RESULT reason=EPISODE_OR_IDENTITY " +
                                "requestedMediaId=${result.requestedMediaId} " +
                                "expectedMediaId=${pending.identity.mediaId} " +
                                "generation=${pending.identity.id}"
                        )
                    }
                }
                return
            }
            "PROJECT_PLAYER_RECOMMENDATIONS" -> {
                val currentVideoId = json.optString("currentVideoId").trim()
                val recommendations = json.optJSONArray("recommendations")
                if (currentVideoId.isEmpty()) {
                    Log.w(TAG, "UI_BRIDGE_RECOMMENDATIONS_IGNORED reason=EMPTY_CURRENT_VIDEO_ID")
                    return
                }
                if (recommendations == null) {
                    Log.w(TAG, "UI_BRIDGE_RECOMMENDATIONS_IGNORED reason=NO_RECOMMENDATIONS currentVideoId=$currentVideoId")
                    return
                }
                Log.d(TAG, "UI_BRIDGE_RECOMMENDATIONS currentVideoId=$currentVideoId count=${recommendations.length()}")
                val items = mutableListOf<ZunoRecommendationItem>()
                for (index in 0 until recommendations.length()) {
                    val item = recommendations.optJSONObject(index) ?: continue
                    val videoId = item.optString("videoId").trim()
                    val title = item.optString("title").replace("\n", " ").trim()
                    val artist = item.optString("artist").replace("\n", " ").trim()
                    val thumbnailUrl = item.optString("thumbnailUrl").trim()
                    val videoUrl = item.optString("videoUrl").trim()
                    if (videoId.isNotEmpty()) {
                        items += ZunoRecommendationItem(
                                position = index,
                                videoId = videoId,
                                title = title,
                                artist = artist,
                                thumbnailUrl = thumbnailUrl,
                                videoUrl = videoUrl
                        )
                    }
                    Log.d(TAG, "UI_BRIDGE_RECOMMENDATION_ITEM position=$index videoId=$videoId title=$title artist=$artist")
                }
                ZunoRecommendationState.publish(currentVideoId, items)
                return
            }
            "PROJECT_PLAYER_NAVIGATE_RESULT" -> {
                // A result needs a videoId and is then matched only by operationId. A missing
                // operationId reads as 0, the value used by untracked navigateVideo messages.
                val videoId = json.optString("videoId").trim()
                if (videoId.isEmpty()) {
                    Log.w(TAG, "UI_BRIDGE_RESULT_IGNORED reason=EMPTY_VIDEO_ID")
                    return
                }
                completeNavigation(
                        NavigationResult(
                                operationId = json.optLong("operationId"),
                                videoId = videoId,
                                success = json.optBoolean("success"),
                                method = json.optString("method"),
                                reason = json.optString("reason")
                        )
                )
            }
        }
    }

    fun nativeApp(): String = NATIVE_APP

    /**
     * True only while a port reference is held; it turns false once the active port disconnects.
     */
    val isConnected: Boolean
        get() = port != null

    /**
     * Returns a short hash of the current token from MelneMexPlaybackDiagnostics, for use in logs
     * in place of the raw token.
     */
    internal fun diagnosticEpisodeTokenHash(): String =
        MelneMexPlaybackDiagnostics.shortDiagnosticHash(expectedEpisodeToken)

    /**
     * Gate for page messages tied to a document. The message must name a complete owner, and its
     * trimmed documentEpoch, possibly empty, must be accepted by the policy for that owner.
     * Rejections are recorded under the given type label.
     */
    private fun acceptDocumentBoundMessage(json: JSONObject, type: String): Boolean {
        val epoch = json.optString("documentEpoch").trim()
        val owner = documentOwner(json)
        if (
            owner != null &&
            documentContextPolicy.accepts(epoch, owner)
        ) return true
        MelneMexPlaybackDiagnostics.record(
            "UI_MESSAGE_IGNORED",
            "type=$type reason=DOCUMENT_CONTEXT"
        )
        return false
    }

    /**
     * Builds the owner key as tabId:frameId; e.g. ownerTabId 7 and ownerFrameId 0 give "7:0". A
     * missing key, or a value optLong cannot read as a number and so falls back to Long.MIN_VALUE,
     * yields null.
     */
    private fun documentOwner(json: JSONObject): String? {
        if (!json.has("ownerTabId") || !json.has("ownerFrameId")) return null
        val tabId = json.optLong("ownerTabId", Long.MIN_VALUE)
        val frameId = json.optLong("ownerFrameId", Long.MIN_VALUE)
        if (tabId == Long.MIN_VALUE || frameId == Long.MIN_VALUE) return null
        return "$tabId:$frameId"
    }

    /**
     * Turns a page diagnostic into one record named JS_ plus the normalized event name. The name
     * is upper-cased, runs of other characters become _, edge underscores are stripped and the
     * result is capped at 48, so " ready-state! " becomes "READY_STATE". A blank result records
     * nothing and returns false. Fields follow a fixed order and appear only when present; the
     * three identity strings are skipped when blank.
     */
    private fun recordJsDiagnostic(json: JSONObject): Boolean {
        val eventName = json.optString("event")
            .trim()
            .uppercase()
            .replace(Regex("[^A-Z0-9_]+"), "_")
            .trim('_')
            .take(48)
        if (eventName.isBlank()) return false
        val fields = mutableListOf<String>()
        json.optString("documentEpoch").trim().takeIf(String::isNotBlank)
            ?.let { fields += "documentEpoch=$it" }
        json.optString("episodeToken").trim().takeIf(String::isNotBlank)
            ?.let { fields += "episodeToken=$it" }
        json.optString("mediaId").trim().takeIf(String::isNotBlank)
            ?.let { fields += "mediaId=$it" }
        if (json.has("generation")) fields += "generation=${json.optLong("generation")}"
        if (json.has("operationId")) fields += "operationId=${json.optLong("operationId")}"
        if (json.has("deliveryId")) fields += "deliveryId=${json.optLong("deliveryId")}"
        if (json.has("authorized")) fields += "authorized=${json.optBoolean("authorized")}"
        if (json.has("visibility")) fields += "visibility=${json.optString("visibility")}"
        if (json.has("readyState")) fields += "readyState=${json.optInt("readyState")}"
        if (json.has("paused")) fields += "paused=${json.optBoolean("paused")}"
        if (json.has("ended")) fields += "ended=${json.optBoolean("ended")}"
        if (json.has("currentTimeMs")) fields += "currentTimeMs=${json.optLong("currentTimeMs")}"
        if (json.has("durationMs")) fields += "durationMs=${json.optLong("durationMs")}"
        if (json.has("videoWidth")) fields += "videoWidth=${json.optInt("videoWidth")}"
        if (json.has("videoHeight")) fields += "videoHeight=${json.optInt("videoHeight")}"
        if (json.has("contextMediaId")) {
            fields += "contextMediaId=${json.optString("contextMediaId")}"
        }
        if (json.has("elementId")) fields += "elementId=${json.optLong("elementId")}"
        if (json.has("bindingCycle")) fields += "bindingCycle=${json.optLong("bindingCycle")}"
        if (json.has("loadCycle")) fields += "loadCycle=${json.optLong("loadCycle")}"
        if (json.has("decision")) fields += "decision=${json.optString("decision")}"
        if (json.has("reason")) fields += "reason=${json.optString("reason")}"
        if (json.has("elementEvent")) fields += "elementEvent=${json.optString("elementEvent")}"
        // For element snapshots, readyDecision is always written: accepted or rejected as sent,
        // anything else as unknown.
        if (eventName == "VIDEO_ELEMENT_SNAPSHOT") {
            val readyDecision = json.optString("readyDecision")
                .trim()
                .takeIf { it == "accepted" || it == "rejected" }
            fields += "readyDecision=${readyDecision ?: "unknown"}"
        }
        if (json.has("observedAtMonotonicMs")) {
            fields += "observedAtMonotonicMs=${json.optLong("observedAtMonotonicMs")}"
        }
        if (json.has("networkState")) fields += "networkState=${json.optInt("networkState")}"
        if (json.has("mediaErrorCode")) fields += "mediaErrorCode=${json.optInt("mediaErrorCode")}"
        if (json.has("bufferedRangeCount")) {
            fields += "bufferedRangeCount=${json.optInt("bufferedRangeCount")}"
        }
        if (json.has("bufferedRangesMs")) {
            fields += "bufferedRangesMs=${json.optString("bufferedRangesMs")}"
        }
        if (json.has("delivery")) fields += "delivery=${json.optString("delivery")}"
        if (json.has("stage")) fields += "stage=${json.optString("stage")}"
        if (json.has("success")) fields += "success=${json.optBoolean("success")}"
        if (json.has("responseSuccess")) {
            fields += "responseSuccess=${json.optBoolean("responseSuccess")}"
        }
        if (json.has("responseReason")) {
            fields += "responseReason=${json.optString("responseReason")}"
        }
        if (json.has("errorName")) fields += "errorName=${json.optString("errorName")}"
        if (json.has("errorMessage")) fields += "errorMessage=${json.optString("errorMessage")}"
        if (json.has("elementAction")) fields += "elementAction=${json.optString("elementAction")}"
        if (json.has("elementCount")) fields += "elementCount=${json.optInt("elementCount")}"
        if (json.has("stoppedCount")) fields += "stoppedCount=${json.optInt("stoppedCount")}"
        if (json.has("pausedAfter")) fields += "pausedAfter=${json.optBoolean("pausedAfter")}"
        if (json.has("mutedAfter")) fields += "mutedAfter=${json.optBoolean("mutedAfter")}"
        if (json.has("lateResponse")) {
            fields += "lateResponse=${json.optBoolean("lateResponse")}"
        }
        if (json.has("responseEpisodeToken")) {
            fields += "responseEpisodeToken=${json.optString("responseEpisodeToken")}"
        }
        if (json.has("connected")) fields += "connected=${json.optBoolean("connected")}"
        if (json.has("portConnected")) {
            fields += "portConnected=${json.optBoolean("portConnected")}"
        }
        if (json.has("contextAssociation")) {
            fields += "contextAssociation=${json.optString("contextAssociation", "unknown")}"
        }
        if (json.has("earlyTrace")) {
            fields += "earlyTrace=${json.optBoolean("earlyTrace")}"
        }
        if (json.has("traceSequence")) {
            fields += "traceSequence=${json.optInt("traceSequence")}"
        }
        if (json.has("initializationStage")) {
            fields += "initializationStage=${json.optString("initializationStage")}"
        }
        if (json.has("earlyTraceSuppressedCount")) {
            fields += "earlyTraceSuppressedCount=" +
                json.optInt("earlyTraceSuppressedCount")
        }
        if (json.has("eventBudgetSuppressedCount")) {
            fields += "eventBudgetSuppressedCount=" +
                json.optInt("eventBudgetSuppressedCount")
        }
        MelneMexPlaybackDiagnostics.record("JS_$eventName", fields.joinToString(" "))
        return true
    }

    /**
     * Records one VIDEO_READY_DECISION per distinct key. The key joins epoch, id, the numeric
     * identity fields (0 when absent), decision and reason. Only a repeat of the immediately
     * preceding key is dropped, so alternating outcomes are all recorded.
     */
    private fun recordVideoReadyDecision(
        json: JSONObject,
        decision: String,
        reason: String
    ) {
        val key = listOf(
            json.optString("documentEpoch"),
            json.optString("videoId"),
            json.optLong("operationId"),
            json.optLong("generation"),
            json.optLong("elementId"),
            json.optLong("bindingCycle"),
            json.optLong("loadCycle"),
            decision,
            reason
        ).joinToString(":")
        if (lastVideoReadyDecisionKey == key) return
        lastVideoReadyDecisionKey = key
        val fields = mutableListOf("decision=$decision", "reason=$reason")
        json.optString("documentEpoch").trim().takeIf(String::isNotBlank)
            ?.let { fields += "documentEpoch=$it" }
        json.optString("videoId").trim().takeIf(String::isNotBlank)
            ?.let { fields += "mediaId=$it" }
        if (json.has("operationId")) fields += "operationId=${json.optLong("operationId")}"
        if (json.has("generation")) fields += "generation=${json.optLong("generation")}"
        if (json.has("elementId")) fields += "elementId=${json.optLong("elementId")}"
        if (json.has("bindingCycle")) fields += "bindingCycle=${json.optLong("bindingCycle")}"
        if (json.has("loadCycle")) fields += "loadCycle=${json.optLong("loadCycle")}"
        MelneMexPlaybackDiagnostics.record(
            "VIDEO_READY_DECISION",
            fields.joinToString(" ")
        )
    }

    /**
     * Last authorization set for the episode. onConnect and resync requests send it to the current
     * port.
     */
    @Volatile private var mediaPlaybackAuthorized = false
    /**
     * Episode whose authorization was revoked terminally. While it equals the token being sent,
     * episode-token messages carry terminal=true, and so do unauthorized authorization messages.
     * beginMediaEpisode clears it when the token changes.
     */
    @Volatile private var terminalAuthorizationEpisodeToken: String? = null
    /**
     * Latest diagnostic context, sent again to each newly connected port.
     */
    @Volatile private var diagnosticPlaybackContext: DiagnosticPlaybackContext? = null

    /**
     * Public entry point: applies the flag to the current expected episode with no identity and no
     * terminal marker.
     */
    fun setMediaPlaybackAuthorized(authorized: Boolean) = synchronized(this) {
        setMediaPlaybackAuthorizedForEpisode(authorized)
    }

    /**
     * Stores the flag first, so later connects and resyncs send it, then sends it now if a port is
     * connected. The default token is read from expectedEpisodeToken at call time. A terminal call
     * with a token remembers that token, which keeps later messages for that episode marked
     * terminal.
     */
    private fun setMediaPlaybackAuthorizedForEpisode(
        authorized: Boolean,
        identity: MelneMexPlaybackGeneration? = null,
        episodeToken: String? = expectedEpisodeToken,
        terminal: Boolean = false
    ) = synchronized(this) {
        if (terminal && episodeToken != null) {
            terminalAuthorizationEpisodeToken = episodeToken
        }
        mediaPlaybackAuthorized = authorized
        val current = GeckoMediaBridge.state
        MelneMexPlaybackDiagnostics.record(
            "UI_AUTHORIZATION_STATE",
            "authorized=$authorized mediaId=${current.mediaId} " +
                "generation=${current.generation} portConnected=${port != null}"
        )
        port?.let {
            postMediaPlaybackAuthorization(it, authorized, identity, episodeToken, terminal)
        }
    }

    /**
     * Withdraws authorization for one playback generation, marked terminal. It returns false, with
     * a record, when that generation is no longer active or no episode token is set. Otherwise it
     * returns true after storing the revocation, whether or not a port was there to send it.
     */
    internal fun revokeMediaPlaybackAuthorization(
        identity: MelneMexPlaybackGeneration
    ): Boolean = synchronized(this) {
        val active = GeckoEngine.currentPlaybackIdentity()
        if (active != identity) {
            MelneMexPlaybackDiagnostics.record(
                "UI_AUTHORIZATION_REVOCATION_IGNORED",
                "reason=stale_identity mediaId=${identity.mediaId} " +
                    "generation=${identity.id} activeMediaId=${active?.mediaId.orEmpty()} " +
                    "activeGeneration=${active?.id ?: 0L}"
            )
            return@synchronized false
        }
        val token = expectedEpisodeToken?.takeIf(String::isNotBlank)
        if (token == null) {
            MelneMexPlaybackDiagnostics.record(
                "UI_AUTHORIZATION_REVOCATION_IGNORED",
                "reason=episode_token_unavailable mediaId=${identity.mediaId} " +
                    "generation=${identity.id}"
            )
            return@synchronized false
        }
        setMediaPlaybackAuthorizedForEpisode(
            authorized = false,
            identity = identity,
            episodeToken = token,
            terminal = true
        )
        true
    }

    /**
     * Sends operation id, media id, generation and token, using an empty string when the token is
     * null. A send failure is recorded, not thrown.
     */
    private fun postDiagnosticPlaybackContext(
        targetPort: WebExtension.Port,
        context: DiagnosticPlaybackContext
    ) {
        try {
            targetPort.postMessage(
                JSONObject().apply {
                    put("type", "PROJECT_PLAYER_DIAGNOSTIC_CONTEXT")
                    put("operationId", context.operationId)
                    put("mediaId", context.identity.mediaId)
                    put("generation", context.identity.id)
                    put("episodeToken", context.episodeToken.orEmpty())
                }
            )
        } catch (error: Exception) {
            MelneMexPlaybackDiagnostics.record(
                "DIAGNOSTIC_CONTEXT_SEND_FAILED",
                "operationId=${context.operationId} mediaId=${context.identity.mediaId} " +
                    "generation=${context.identity.id} reason=${error.javaClass.simpleName}"
            )
        }
    }

    /**
     * Trims the token as beginMediaEpisode does, stores the context and records it only when it
     * differs from the previous one by data-class equality. It always posts the context to a
     * connected port.
     */
    internal fun setDiagnosticPlaybackContext(
        operationId: Long,
        identity: MelneMexPlaybackGeneration,
        episodeToken: String? = expectedEpisodeToken
    ) {
        val safeToken = episodeToken?.trim()?.takeIf(String::isNotEmpty)
        val context = DiagnosticPlaybackContext(operationId, identity, safeToken)
        val unchanged = diagnosticPlaybackContext == context
        diagnosticPlaybackContext = context
        if (!unchanged) {
            MelneMexPlaybackDiagnostics.record(
                "DIAGNOSTIC_CONTEXT_SET",
                "operationId=$operationId mediaId=${identity.mediaId} " +
                    "generation=${identity.id} portConnected=${port != null}"
            )
        }
        port?.let { postDiagnosticPlaybackContext(it, context) }
    }

    /**
     * Asks the page to start playing the given generation under the current episode token. False
     * means no port, no token or a failed send, and nothing is retried here.
     */
    internal fun requestAuthorizedPlaybackStart(
        identity: MelneMexPlaybackGeneration
    ): Boolean {
        val currentPort = port ?: return false
        val token = expectedEpisodeToken ?: return false
        return try {
            currentPort.postMessage(
                JSONObject().apply {
                    put("type", "PROJECT_PLAYER_MEDIA_PLAYBACK_START")
                    put("mediaId", identity.mediaId)
                    put("generation", identity.id)
                    put("episodeToken", token)
                }
            )
            MelneMexPlaybackDiagnostics.record(
                "AUTOPLAY_DOM_START_REQUESTED",
                "mediaId=${identity.mediaId} generation=${identity.id} episodeToken=$token"
            )
            true
        } catch (error: Exception) {
            MelneMexPlaybackDiagnostics.record(
                "AUTOPLAY_DOM_START_UNAVAILABLE",
                "mediaId=${identity.mediaId} generation=${identity.id} " +
                    "reason=${error.javaClass.simpleName}"
            )
            false
        }
    }

    /**
     * Tells the page which episode token to expect, flagging it terminal when that episode's
     * authorization was revoked. A failure is recorded, not thrown.
     */
    private fun postExpectedEpisodeToken(
        targetPort: WebExtension.Port,
        token: String
    ) {
        try {
            targetPort.postMessage(
                JSONObject().apply {
                    put("type", "PROJECT_PLAYER_EXPECTED_EPISODE")
                    put("episodeToken", token)
                    if (token == terminalAuthorizationEpisodeToken) {
                        put("terminal", true)
                    }
                }
            )
        } catch (error: Exception) {
            MelneMexPlaybackDiagnostics.record(
                "EPISODE_TOKEN_SEND_FAILED",
                "reason=${error.javaClass.simpleName}"
            )
        }
    }

    /**
     * A token that is blank after trimming sends nothing. mediaId and generation are included only
     * with an identity. terminal is set for terminal calls, and also for any unauthorized message
     * on the revoked episode, so a revocation sent again on reconnect still reads as terminal.
     */
    private fun postMediaPlaybackAuthorization(
        targetPort: WebExtension.Port,
        authorized: Boolean,
        identity: MelneMexPlaybackGeneration? = null,
        episodeToken: String? = expectedEpisodeToken,
        terminal: Boolean = false
    ) {
        val token = episodeToken?.trim().orEmpty()
        if (token.isBlank()) {
            MelneMexPlaybackDiagnostics.record(
                "UI_AUTHORIZATION_SKIPPED",
                "reason=NO_CORRELATED_EPISODE authorized=$authorized"
            )
            return
        }
        try {
            targetPort.postMessage(
                JSONObject().apply {
                    put("type", "PROJECT_PLAYER_MEDIA_PLAYBACK_AUTHORIZATION")
                    put("authorized", authorized)
                    if (identity != null) {
                        put("mediaId", identity.mediaId)
                        put("generation", identity.id)
                    }
                    put("episodeToken", token)
                    if (terminal || (!authorized && token == terminalAuthorizationEpisodeToken)) {
                        put("terminal", true)
                    }
                }
            )
            Log.d(TAG, "UI_BRIDGE_MEDIA_AUTHORIZATION_SENT authorized=$authorized")
            MelneMexPlaybackDiagnostics.record(
                "UI_AUTHORIZATION_SENT",
                "authorized=$authorized mediaId=${identity?.mediaId.orEmpty()} " +
                    "generation=${identity?.id ?: 0L} episodeToken=${episodeToken.orEmpty()} " +
                    "terminal=$terminal portConnected=true"
            )
        } catch (error: Exception) {
            Log.w(TAG, "UI_BRIDGE_MEDIA_AUTHORIZATION_SEND_ERROR", error)
        }
    }

    /**
     * Navigation without a reply: operation id 0, no episode token and no tracking. Returns true
     * once the message is posted.
     */
    fun navigateVideo(videoId: String): Boolean = synchronized(this) {
        val normalizedVideoId = videoId.trim()
        if (normalizedVideoId.isEmpty()) {
            Log.w(TAG, "UI_BRIDGE_NAVIGATION_DROPPED reason=EMPTY_VIDEO_ID")
            return false
        }

        val currentPort = port ?: run {
            Log.w(TAG, "UI_BRIDGE_NAVIGATION_DROPPED reason=NO_PORT")
            return false
        }

        val message = createNavigationMessage(normalizedVideoId)

        return try {
            currentPort.postMessage(message)
            Log.d(TAG, "UI_BRIDGE_NAVIGATION_SENT videoId=$normalizedVideoId")
            true
        } catch (error: Exception) {
            Log.e(TAG, "UI_BRIDGE_NAVIGATION_ERROR", error)
            false
        }
    }

    /**
     * Navigation with a reply. The callback gets the page's PROJECT_PLAYER_NAVIGATE_RESULT, a
     * TIMEOUT failure after NAVIGATION_TIMEOUT_MS, or a DISCONNECTED failure if this port closes
     * first, always posted to the main thread. Returns false, and never calls back, for a blank
     * id, no port or a failed send.
     */
    fun navigateVideoAwaitResult(
        videoId: String,
        operationId: Long,
        callback: (NavigationResult) -> Unit
    ): Boolean = synchronized(this) {
        val normalizedVideoId = videoId.trim()
        if (normalizedVideoId.isEmpty()) {
            Log.w(TAG, "UI_BRIDGE_NAVIGATION_DROPPED reason=EMPTY_VIDEO_ID")
            return false
        }
        val currentPort = port ?: run {
            Log.w(TAG, "UI_BRIDGE_NAVIGATION_DROPPED reason=NO_PORT")
            return false
        }
        // Reusing an operation id replaces the earlier wait and cancels its timeout, so the
        // earlier callback is never invoked.
        pendingNavigations.remove(operationId)?.let { handler.removeCallbacks(it.timeoutRunnable) }
        val timeoutRunnable = Runnable { handleNavigationTimeout(operationId) }
        // The sending port is stored so that a disconnect fails only the navigations sent through
        // it.
        val pending = PendingNavigation(operationId, normalizedVideoId, callback, currentPort, timeoutRunnable)
        pendingNavigations[operationId] = pending
        val message = createNavigationMessage(
                normalizedVideoId,
                operationId,
                expectedEpisodeToken
        )
        return try {
            currentPort.postMessage(message)
            Log.d(TAG, "UI_BRIDGE_NAVIGATION_AWAITING videoId=$normalizedVideoId timeoutMs=$NAVIGATION_TIMEOUT_MS")
            // The timeout is armed only after a successful send; on failure the entry is removed
            // again.
            handler.postDelayed(timeoutRunnable, NAVIGATION_TIMEOUT_MS)
            true
        } catch (error: Exception) {
            pendingNavigations.remove(operationId)
            handler.removeCallbacks(timeoutRunnable)
            Log.e(TAG, "UI_BRIDGE_NAVIGATION_ERROR", error)
            false
        }
    }

    /**
     * Matches a result to its wait by operation id alone, cancels the timeout and posts the
     * callback. A result with no waiting entry, such as one arriving after a timeout, is only
     * logged.
     */
    @Synchronized
    private fun completeNavigation(result: NavigationResult) {
        val pending = pendingNavigations.remove(result.operationId)
        if (pending == null) {
            Log.d(TAG, "UI_BRIDGE_RESULT_WITHOUT_PENDING videoId=${result.videoId} success=${result.success}")
            return
        }
        handler.removeCallbacks(pending.timeoutRunnable)
        Log.d(TAG, "UI_BRIDGE_NAVIGATION_RESULT videoId=${result.videoId} success=${result.success} method=${result.method} reason=${result.reason}")
        handler.post { pending.callback(result) }
    }

    @Synchronized
    private fun handleNavigationTimeout(operationId: Long) {
        // A timeout reports failure and removes the entry, so a late result or a disconnect does
        // not report this navigation a second time.
        val pending = pendingNavigations.remove(operationId) ?: return
        Log.w(TAG, "UI_BRIDGE_NAVIGATION_TIMEOUT operationId=$operationId videoId=${pending.videoId}")
        // The failure carries the requested videoId and an empty method.
        val result = NavigationResult(operationId, pending.videoId, false, reason = "TIMEOUT")
        handler.post { pending.callback(result) }
    }

    /**
     * Requests more recommendations for a video. The in-flight mark is set only after a successful
     * post, so a failed send can be retried at once. A request for another video replaces the
     * mark.
     */
    fun requestMoreRecommendations(videoId: String): Boolean = synchronized(this) {
        val normalizedVideoId = videoId.trim()
        if (normalizedVideoId.isEmpty()) {
            Log.w(TAG, "UI_BRIDGE_MORE_RECOMMENDATIONS_DROPPED reason=EMPTY_VIDEO_ID")
            return false
        }

        val currentPort = port ?: run {
            Log.w(TAG, "UI_BRIDGE_MORE_RECOMMENDATIONS_DROPPED reason=NO_PORT")
            return false
        }

        // Defense-in-depth: aynı hedef için zaten istek uçuşta ise ikinci isteği düşür.
        if (recommendationRequestInFlightVideoId == normalizedVideoId) {
            Log.d(
                TAG,
                "UI_BRIDGE_MORE_RECOMMENDATIONS_DROPPED " +
                    "reason=REQUEST_IN_FLIGHT videoId=$normalizedVideoId"
            )
            return false
        }

        val message = createMoreRecommendationsMessage(normalizedVideoId)

        return try {
            currentPort.postMessage(message)
            recommendationRequestInFlightVideoId = normalizedVideoId
            Log.d(TAG, "UI_BRIDGE_MORE_RECOMMENDATIONS_REQUEST videoId=$normalizedVideoId")
            true
        } catch (error: Exception) {
            Log.e(TAG, "UI_BRIDGE_MORE_RECOMMENDATIONS_ERROR", error)
            false
        }
    }

    /**
     * Requests a playlist's items, which come back as PROJECT_PLAYER_PLAYLIST_ITEMS. There is no
     * in-flight guard here, so every call sends a message.
     */
    fun requestPlaylistItems(videoId: String, playlistId: String): Boolean = synchronized(this) {
        val normalizedVideoId = videoId.trim()
        val normalizedPlaylistId = playlistId.trim()
        if (normalizedVideoId.isEmpty() || normalizedPlaylistId.isEmpty()) {
            Log.w(TAG, "UI_BRIDGE_PLAYLIST_ITEMS_REQUEST_DROPPED reason=EMPTY_CONTEXT")
            return false
        }
        val currentPort = port ?: run {
            Log.w(TAG, "UI_BRIDGE_PLAYLIST_ITEMS_REQUEST_DROPPED reason=NO_PORT")
            return false
        }
        val message = createPlaylistItemsRequestMessage(normalizedVideoId, normalizedPlaylistId)
        return try {
            currentPort.postMessage(message)
            Log.d(
                TAG,
                "UI_BRIDGE_PLAYLIST_ITEMS_REQUEST " +
                    "videoId=$normalizedVideoId playlistId=$normalizedPlaylistId"
            )
            true
        } catch (error: Exception) {
            Log.e(TAG, "UI_BRIDGE_PLAYLIST_ITEMS_REQUEST_ERROR", error)
            false
        }
    }

    /**
     * Operation id 0 and no episodeToken form the untracked message used by navigateVideo.
     */
    private fun createNavigationMessage(
        videoId: String,
        operationId: Long = 0L,
        episodeToken: String? = null
    ): JSONObject {
        val message = JSONObject()
        message.put("type", "PROJECT_PLAYER_NAVIGATE_VIDEO")
        message.put("videoId", videoId)
        message.put("operationId", operationId)
        if (episodeToken != null) message.put("episodeToken", episodeToken)
        return message
    }

    private fun createMoreRecommendationsMessage(videoId: String): JSONObject {
        val message = JSONObject()
        message.put("type", "PROJECT_PLAYER_MORE_RECOMMENDATIONS")
        message.put("videoId", videoId)
        return message
    }

    private fun createPlaylistItemsRequestMessage(videoId: String, playlistId: String): JSONObject {
        val message = JSONObject()
        message.put("type", "PROJECT_PLAYER_PLAYLIST_ITEMS_REQUEST")
        message.put("videoId", videoId)
        message.put("playlistId", playlistId)
        return message
    }

    /**
     * Port delegate that passes every message to handlePortMessage and handles disconnects.
     */
    private class OnConnectPortDelegate : WebExtension.PortDelegate {
        override fun onPortMessage(message: Any, port: WebExtension.Port) {
            handlePortMessage(message)
        }

        override fun onDisconnect(disconnectedPort: WebExtension.Port) {
            Log.d(TAG, "UI_BRIDGE_DISCONNECTED name=${disconnectedPort.name}")
            MelneMexPlaybackDiagnostics.record(
                "UI_PORT_DISCONNECTED",
                "portConnected=false name=${disconnectedPort.name}"
            )
            if (port === disconnectedPort) {
                // Only the active port is cleared; its pending navigations fail
                // with DISCONNECTED.
                port = null
                failPendingNavigationsForPort(disconnectedPort, "DISCONNECTED")
            }
        }
    }

    /**
     * Fails every wait sent through the given port with the given reason. Matches are collected
     * before removal, so the map is not changed while it is being filtered. Each timeout is
     * cancelled and each callback is posted to the main thread.
     */
    @Synchronized
    internal fun failPendingNavigationsForPort(ownerPort: WebExtension.Port, reason: String) {
        val failed = pendingNavigations.values.filter { it.ownerPort === ownerPort }
        failed.forEach { pendingNavigations.remove(it.operationId) }
        failed.forEach { navigation ->
            handler.removeCallbacks(navigation.timeoutRunnable)
            val result = NavigationResult(
                operationId = navigation.operationId,
                videoId = navigation.videoId,
                success = false,
                reason = reason
            )
            handler.post { navigation.callback(result) }
        }
    }

    /**
     * One awaited navigation. ownerPort lets a disconnect find it, and timeoutRunnable lets
     * completion cancel it.
     */
    private data class PendingNavigation(
        val operationId: Long,
        val videoId: String,
        val callback: (NavigationResult) -> Unit,
        val ownerPort: WebExtension.Port,
        val timeoutRunnable: Runnable
    )

    /**
     * Receives trimmed video ids, from publishVideoReady on the main thread or at registration on
     * the caller's thread.
     */
    fun interface VideoReadyListener {
        fun onVideoReady(videoId: String)
    }

    /**
     * Request record: the identity and token captured at send time are what a result must match.
     */
    internal data class PendingMediaReconciliation(
        val requestId: Long,
        val identity: MelneMexPlaybackGeneration,
        val episodeToken: String,
        val callback: (MediaReconciliation?) -> Unit
    )

    /**
     * Page's account of the media it sees for a reconciliation request. Times are in milliseconds.
     * The optional ids are null when omitted, and elementId and the cycle fields are also null
     * when zero or negative.
     */
    data class MediaReconciliation(
        val requestId: Long? = null,
        val mediaOrigin: String = "unknown",
        val requestedMediaId: String,
        val observedUrlVideoId: String?,
        val observedContentId: String?,
        val observationSource: String,
        val episodeToken: String,
        val ended: Boolean,
        val paused: Boolean,
        val positionMs: Long,
        val durationMs: Long,
        val responseGeneration: Long? = null,
        val documentEpoch: String? = null,
        val elementId: Long? = null,
        val bindingCycle: Long? = null,
        val loadCycle: Long? = null,
    )

    /**
     * Data-class equality lets setDiagnosticPlaybackContext tell an unchanged context from a new
     * one.
     */
    private data class DiagnosticPlaybackContext(
        val operationId: Long,
        val identity: MelneMexPlaybackGeneration,
        val episodeToken: String?
    )
}
