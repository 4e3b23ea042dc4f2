/*
 * Tracks page loads for the player session and records timing and correlation events in
 * MelneMexPlaybackDiagnostics. onPageStart pairs the page with a pending load attempt from
 * GeckoEngine's per-session queues, makes that attempt the session's active one, stamps the start
 * time and advances the load sequence. onProgressChange and onPageStop then report elapsed time
 * against that stamp, and onPageStop also reports the active attempt as context. The four Ref
 * holders come from the creator, so their values are shared with it and persist across callbacks.
 * Every access to GeckoEngine's attempt maps holds the lock on
 * latestDiagnosticLoadAttemptBySession.
 */
package com.melnemex.app.engine

import android.os.SystemClock
import android.util.Log
import kotlin.jvm.internal.Ref
import org.mozilla.geckoview.GeckoSession

/**
 * pageStartTime holds an elapsedRealtime stamp in milliseconds and is compared against zero to
 * tell whether any page has started. lastSessionStateFingerprint holds the last recorded
 * size:index pair.
 */
class GeckoProgressDelegate internal constructor(
    private val pageStartTime: Ref.LongRef,
    private val pageLoadSequence: Ref.LongRef,
    private val currentUrl: Ref.ObjectRef<String>,
    private val lastSessionStateFingerprint: Ref.ObjectRef<String>,
) : GeckoSession.ProgressDelegate {
    override fun onPageStart(session: GeckoSession, url: String) {
        val navigationUri = GeckoEngine.diagnosticNavigationUri(url)
        // Correlate this page start with a pending load attempt only when exactly one attempt has the same URI.
        val candidate = synchronized(GeckoEngine.latestDiagnosticLoadAttemptBySession) {
            // Example: with queue [A uri=x, B uri=y, C uri=x], a page start for x finds two
            // matches, so nothing is removed and the active attempt is cleared. With only A and B
            // in the queue, A would be taken out and made active.
            val queue = GeckoEngine.pendingDiagnosticLoadAttemptsBySession[session]
            val matches = queue.orEmpty().filter { it.redactedUri == navigationUri }
            when {
                matches.size == 1 -> {
                    val match = matches.single()
                    queue?.remove(match)
                    GeckoEngine.activeDiagnosticPageAttemptBySession[session] = match
                    Triple(match, "ordered_uri_match", matches.size)
                }
                matches.size > 1 -> {
                    GeckoEngine.activeDiagnosticPageAttemptBySession.remove(session)
                    Triple(null, "ambiguous_same_uri", matches.size)
                }
                else -> {
                    GeckoEngine.activeDiagnosticPageAttemptBySession.remove(session)
                    Triple(null, "unmatched", 0)
                }
            }
        }
        val context = candidate.first
        val correlation = candidate.second
        val candidateMatchCount = candidate.third
        // The start stamp and sequence are set after correlation, so both context events below
        // carry the new sequence number.
        pageStartTime.element = SystemClock.elapsedRealtime()
        pageLoadSequence.element += 1L
        currentUrl.element = url
        Log.d("MelneMexStartup", "HOME_PAGE_START uri=${GeckoEngine.diagnosticNavigationUri(url)}")
        MelneMexPlaybackDiagnostics.record("GECKO_PAGE_START", "sessionRole=player pageLoadSequence=${pageLoadSequence.element} uri=${GeckoEngine.diagnosticNavigationUri(url)} ${GeckoEngine.diagnosticSessionState(session)}")
        MelneMexPlaybackDiagnostics.record("GECKO_PAGE_START_CONTEXT", "pageLoadSequence=${pageLoadSequence.element} candidateAttemptId=${context?.attemptId ?: 0L} candidateOrigin=${context?.origin ?: "unknown"} candidateMediaId=${context?.mediaId.orEmpty()} candidateGeneration=${context?.generation ?: 0L} candidateOperationId=${context?.operationId ?: 0L} candidateMatchCount=$candidateMatchCount correlation=$correlation")
    }

    override fun onProgressChange(session: GeckoSession, progress: Int) {
        MelneMexPlaybackDiagnostics.record(
            "PROGRESS_CHANGE",
            GeckoEngine.diagnosticSessionState(session) + " progress=$progress uri=${GeckoEngine.diagnosticNavigationUri(currentUrl.element)}",
        )
        // Only the exact quarter values log a startup line. Elapsed time is -1 when no positive
        // start stamp has been set.
        if (progress == 25 || progress == 50 || progress == 75 || progress == 100) {
            Log.d(
                "MelneMexStartup",
                "HOME_PAGE_PROGRESS value=$progress elapsedMs=${if (pageStartTime.element > 0L) SystemClock.elapsedRealtime() - pageStartTime.element else -1L}",
            )
        }
    }

    override fun onPageStop(session: GeckoSession, success: Boolean) {
        // The active attempt is read but not removed, so it stays in place until the next
        // onPageStart replaces or clears it. A second stop without a new start reports the same
        // attempt again.
        val context = synchronized(GeckoEngine.latestDiagnosticLoadAttemptBySession) {
            GeckoEngine.activeDiagnosticPageAttemptBySession[session]
        }
        // Uses the same -1 fallback as onProgressChange when no page start has been stamped.
        val elapsed = if (pageStartTime.element > 0L) SystemClock.elapsedRealtime() - pageStartTime.element else -1L
        Log.d("MelneMexStartup", "HOME_PAGE_STOP_MS value=$elapsed success=$success uri=${GeckoEngine.diagnosticNavigationUri(currentUrl.element)}")
        MelneMexPlaybackDiagnostics.record("GECKO_PAGE_STOP", "sessionRole=player pageLoadSequence=${pageLoadSequence.element} success=$success elapsedMs=$elapsed uri=${GeckoEngine.diagnosticNavigationUri(currentUrl.element)} operationId=unknown mediaId=unknown generation=unknown documentEpoch=unknown ${GeckoEngine.diagnosticSessionState(session)}")
        MelneMexPlaybackDiagnostics.record(
            "GECKO_PAGE_STOP_CONTEXT",
            "pageLoadSequence=${pageLoadSequence.element} success=$success " +
                "candidateAttemptId=${context?.attemptId ?: 0L} " +
                "candidateOrigin=${context?.origin ?: "unknown"} " +
                "candidateMediaId=${context?.mediaId.orEmpty()} " +
                "candidateGeneration=${context?.generation ?: 0L} " +
                "candidateOperationId=${context?.operationId ?: 0L} " +
                "correlation=${if (context == null) "unmatched" else "ordered_page_pair"}",
        )
    }

    override fun onSessionStateChange(session: GeckoSession, sessionState: GeckoSession.SessionState) {
        // The fingerprint is history size and current index, for example "3:2". A callback that
        // changes neither value is not recorded.
        val fingerprint = "${sessionState.size()}:${sessionState.currentIndex}"
        if (fingerprint == lastSessionStateFingerprint.element) return
        lastSessionStateFingerprint.element = fingerprint
        MelneMexPlaybackDiagnostics.record("GECKO_SESSION_STATE", "${GeckoEngine.diagnosticSessionState(session)} historySize=${sessionState.size()} currentIndex=${sessionState.currentIndex}")
    }
}
