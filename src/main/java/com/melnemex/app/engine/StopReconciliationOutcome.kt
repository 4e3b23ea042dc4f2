package com.melnemex.app.engine

/**
 * What the element query (or its absence) proved about a STOP that Gecko reported without a
 * proven boundary.
 */
internal sealed interface StopReconciliationOutcome {
    /** The element is still playing. */
    data object Continue : StopReconciliationOutcome

    /** The element is paused while play is still requested. */
    data object ResumeExpectedPlayback : StopReconciliationOutcome

    /** The element is paused and nobody asked to play: the user paused. */
    data object UserPauseProven : StopReconciliationOutcome

    /** The element reached its end. */
    data object CompletionProven : StopReconciliationOutcome
}

internal fun decideRejectedStopReconciliation(
    result: MelneMexUiBridge.MediaReconciliation,
    coordinator: MelneMexPlaybackCoordinator,
): StopReconciliationOutcome = when {
    result.ended -> StopReconciliationOutcome.CompletionProven
    !result.paused -> StopReconciliationOutcome.Continue
    coordinator.snapshot().requestedPlayWhenReady -> StopReconciliationOutcome.ResumeExpectedPlayback
    else -> StopReconciliationOutcome.UserPauseProven
}

/**
 * Without an answer only a natural end counts as complete; a plain STOP goes on as it was.
 */
internal fun decideRejectedStopTimeout(naturalEndWatchdogTerminal: Boolean): StopReconciliationOutcome =
    if (naturalEndWatchdogTerminal) {
        StopReconciliationOutcome.CompletionProven
    } else {
        StopReconciliationOutcome.Continue
    }
