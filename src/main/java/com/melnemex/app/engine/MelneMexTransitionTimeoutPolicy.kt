/*
 * Reconciles only when play was requested, the video is ready, the binding is current and
 * reconciliation is unused; any other combination fails terminally.
 */
package com.melnemex.app.engine

object MelneMexTransitionTimeoutPolicy {
    fun action(
        requestedPlayWhenReady: Boolean,
        videoReady: Boolean,
        currentBinding: Boolean,
        reconciliationUsed: Boolean,
    ): MelneMexTransitionTimeoutAction =
        if (
            requestedPlayWhenReady &&
            videoReady &&
            currentBinding &&
            !reconciliationUsed
        ) {
            MelneMexTransitionTimeoutAction.RECONCILE_ONCE
        } else {
            MelneMexTransitionTimeoutAction.TERMINAL_FAILURE
        }
}
