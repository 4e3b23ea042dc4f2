/*
 * Showing a notice bumps eventId and sets the message; expiring clears it only for a matching
 * eventId, so an expiry for 4 leaves a newer notice at 5.
 */
package com.melnemex.app.ui

fun showMelneMexQueueNotice(
    state: MelneMexQueueNoticeState,
    message: String
): MelneMexQueueNoticeState =
    state.copy(
        eventId = state.eventId + 1L,
        message = message
    )

fun expireMelneMexQueueNotice(
    state: MelneMexQueueNoticeState,
    eventId: Long
): MelneMexQueueNoticeState =
    if (state.eventId == eventId) {
        state.copy(message = null)
    } else {
        state
    }
