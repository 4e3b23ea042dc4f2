/*
 * Outcomes of a transition timeout: reconcile once, or fail terminally.
 */
package com.melnemex.app.engine

enum class MelneMexTransitionTimeoutAction {
    RECONCILE_ONCE,
    TERMINAL_FAILURE,
}
