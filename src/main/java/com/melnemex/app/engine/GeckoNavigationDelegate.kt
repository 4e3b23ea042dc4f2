package com.melnemex.app.engine

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebRequestError

/**
 * Keeps only the last recorded key, so an error that repeats right after a different one is
 * recorded again.
 */
class GeckoNavigationDelegate internal constructor() : GeckoSession.NavigationDelegate {
    private var lastErrorKey = ""

    override fun onLoadError(session: GeckoSession, uri: String?, error: WebRequestError): GeckoResult<String>? {
        val redactedUri = GeckoEngine.diagnosticNavigationUri(uri ?: "")
        val candidateAttemptId = synchronized(GeckoEngine.latestDiagnosticLoadAttemptBySession) {
            // 0 when no load attempt has been registered for this session.
            GeckoEngine.latestDiagnosticLoadAttemptBySession[session] ?: 0L
        }
        // Only record an error once per attempt/uri/code/category combination.
        val key = "$candidateAttemptId:$redactedUri:${error.code}:${error.category}"
        if (key != lastErrorKey) {
            lastErrorKey = key
            MelneMexPlaybackDiagnostics.record(
                "GECKO_LOAD_ERROR",
                "${GeckoEngine.diagnosticSessionState(session)} candidateAttemptId=$candidateAttemptId uri=$redactedUri code=${error.code} category=${error.category}",
            )
        }
        // Null leaves error handling to GeckoView.
        return null
    }
}
