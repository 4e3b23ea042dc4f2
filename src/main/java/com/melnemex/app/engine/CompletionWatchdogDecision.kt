/*
 * Three outcomes for a completion check: none, candidate or confirmed.
 */
package com.melnemex.app.engine

enum class CompletionWatchdogDecision {
    NONE,
    CANDIDATE,
    CONFIRMED,
}
