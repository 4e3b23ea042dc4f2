/*
 * Logs GeckoView navigation callbacks for one session into MelneMexPlaybackDiagnostics without
 * steering navigation. Each callback formats the session state and a URI through GeckoEngine
 * helpers and records an event. Load errors are tagged with the session's latest load attempt id,
 * which is read under the same lock that guards GeckoEngine's attempt maps. A load error that
 * repeats the one just recorded is skipped.
 */
package com.melnemex.app.engine

import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebRequestError

class GeckoNavigationDelegate internal constructor() : GeckoSession.NavigationDelegate {
    /**
     * Key of the most recently recorded load error. It belongs to this delegate instance, so
     * repeats are only suppressed within one delegate.
     */
    private var lastErrorKey = ""

    override fun onLocationChange(
        session: GeckoSession,
        url: String?,
        perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>,
        hasUserGesture: Boolean,
    ) {
        MelneMexPlaybackDiagnostics.record(
            "LOCATION_CHANGE",
            GeckoEngine.diagnosticSessionState(session) + " uri=" + GeckoEngine.diagnosticNavigationUri(url.orEmpty()),
        )
    }

    override fun onLoadRequest(
        session: GeckoSession,
        request: GeckoSession.NavigationDelegate.LoadRequest,
    ): GeckoResult<AllowOrDeny>? {
        MelneMexPlaybackDiagnostics.record(
            "LOAD_REQUEST",
            GeckoEngine.diagnosticSessionState(session) + " trigger=${request.triggerUri.isNullOrEmpty() == false} uri=" + GeckoEngine.diagnosticNavigationUri(request.uri),
        )
        // Returning null gives no decision of its own for the load; this callback only observes
        // it.
        return null
    }

    override fun onNewSession(
        session: GeckoSession,
        uri: String,
    ): GeckoResult<GeckoSession>? {
        MelneMexPlaybackDiagnostics.record(
            "NEW_SESSION",
            GeckoEngine.diagnosticSessionState(session) + " uri=" + GeckoEngine.diagnosticNavigationUri(uri),
        )
        // Completes with null, so no session is handed back for the requested new window.
        return GeckoResult.fromValue(null)
    }

    override fun onLoadError(session: GeckoSession, uri: String?, error: WebRequestError): GeckoResult<String>? {
        val redactedUri = GeckoEngine.diagnosticNavigationUri(uri ?: "")
        // A session with no recorded attempt is reported with attempt id 0.
        val candidateAttemptId = synchronized(GeckoEngine.latestDiagnosticLoadAttemptBySession) {
            GeckoEngine.latestDiagnosticLoadAttemptBySession[session] ?: 0L
        }
        // Only record an error once per attempt/uri/code/category combination.
        val key = "$candidateAttemptId:$redactedUri:${error.code}:${error.category}"
        // Only the immediately preceding key is compared: errors A, A, B, A record three events,
        // not two.
        if (key != lastErrorKey) {
            lastErrorKey = key
            MelneMexPlaybackDiagnostics.record(
                "GECKO_LOAD_ERROR",
                "${GeckoEngine.diagnosticSessionState(session)} candidateAttemptId=$candidateAttemptId uri=$redactedUri code=${error.code} category=${error.category}",
            )
        }
        return null
    }
}
