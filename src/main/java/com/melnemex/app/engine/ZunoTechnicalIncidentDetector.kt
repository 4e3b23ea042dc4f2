/*
 * Watches playback diagnostic events and, when one is classified as a terminal load failure,
 * queues a technical incident report for the signed-in user and device, provided they have
 * consented. install must run first: it stores the application context and registers
 * onDiagnosticEvent as the listener, and until then report returns early because appContext is
 * null. Each incident key is reported once, tracked in a set plus a first-in, first-out queue
 * capped at MAX_REPORTED. The capture itself runs on an IO coroutine, and any exception from it is
 * dropped.
 */
package com.melnemex.app.engine

import android.content.Context
import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.account.ZunoStoredSession
import com.melnemex.app.data.account.ZunoTechnicalIncidentConsentStore
import com.melnemex.app.data.repository.TechnicalIncidentOwner
import com.melnemex.app.data.repository.ZunoTechnicalIncidentRepository
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ZunoTechnicalIncidentDetector {
    /**
     * Because this is a constant false, the STOP_RECONCILIATION_PAUSED branch never calls report.
     */
    private const val AUTOMATIC_UNEXPECTED_PAUSE_REPORTING_ENABLED: Boolean = false
    private const val MAX_REPORTED: Int = 128

    @Volatile
    private var appContext: Context? = null

    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * reported answers membership checks and reportedOrder keeps insertion order for eviction;
     * both change only inside synchronized(reportedLock) so they stay in step.
     */
    private val reported: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val reportedOrder: ArrayDeque<String> = ArrayDeque()
    private val reportedLock: Any = Any()
    private val classifier: ZunoTechnicalIncidentClassifier = ZunoTechnicalIncidentClassifier()

    fun install(context: Context) {
        appContext = context.applicationContext
        MelneMexPlaybackDiagnostics.setIncidentListener(::onDiagnosticEvent)
    }

    internal fun onDiagnosticEvent(event: String, details: String) {
        val context: Context? = appContext
        val session: ZunoStoredSession? = context?.let { ZunoSessionStore.loadSession(it) }
        // The key joins userId, deviceId and sessionId with '|', and is null when there is no
        // context or no stored session.
        val ownerKey: String? = session?.let { "${it.userId}|${it.deviceId}|${it.sessionId}" }
        classifier.resetForOwner(ownerKey)
        val classification = classifier.observe(event, details)
        when (event) {
            "STOP_RECONCILIATION_PAUSED" -> {
                val identity = identityKey(details)
                // Automatic reporting of unexpected pauses is switched off.
                if (AUTOMATIC_UNEXPECTED_PAUSE_REPORTING_ENABLED) report("UNEXPECTED_PAUSE", identity)
            }
            "LOAD_FAILURE_CONFIRMED" -> {
                if (classification.terminalFailure) report("TERMINAL_LOAD_FAILURE", identityKey(details))
            }
        }
    }

    private fun report(kind: String, identity: String) {
        val context = appContext ?: return
        val session = ZunoSessionStore.loadSession(context) ?: return
        if (session.userId.isBlank() || session.deviceId.isBlank() ||
            !ZunoTechnicalIncidentConsentStore.isEnabled(context, session.userId, session.deviceId)
        ) return
        val owner = TechnicalIncidentOwner(
            session.userId,
            session.deviceId,
            ZunoTechnicalIncidentConsentStore.generation(context, session.userId, session.deviceId)
        )
        // For example, user "u1", device "d1", kind TERMINAL_LOAD_FAILURE and identity "m7:3" give
        // "u1|d1|TERMINAL_LOAD_FAILURE|m7:3".
        val key = "${owner.userId}|${owner.deviceId}|$kind|$identity"
        // Each incident is reported only once; the oldest keys are forgotten past MAX_REPORTED.
        synchronized(reportedLock) {
            if (!reported.add(key)) return
            reportedOrder.addLast(key)
            // Adding the 129th key evicts the oldest from both collections, so that older incident
            // can be reported again later.
            if (reportedOrder.size > MAX_REPORTED) reported.remove(reportedOrder.removeFirst())
        }
        // The id and timestamp are fixed on the calling thread, before the coroutine starts.
        val incidentId = UUID.randomUUID().toString()
        val capturedAt = System.currentTimeMillis()
        scope.launch {
            // The SupervisorJob keeps one failed launch from cancelling the scope, and runCatching
            // discards the failure, so nothing is retried.
            runCatching {
                ZunoTechnicalIncidentRepository(context).captureAndQueue(owner, incidentId, kind, capturedAt)
            }
        }
    }

    /**
     * Reads space-separated tokens, so "mediaId=abc generation=4 x=1" gives "abc:4", and a missing
     * token becomes "unknown", as in "abc:unknown".
     */
    private fun identityKey(details: String): String =
        (details.split(' ').firstOrNull { it.startsWith("mediaId=") }?.substringAfter('=') ?: "unknown") +
            ":" + (details.split(' ').firstOrNull { it.startsWith("generation=") }?.substringAfter('=') ?: "unknown")

}
