/*
 * Holds an optional queue notice message paired with an event id, zero by default.
 */
package com.melnemex.app.ui

data class MelneMexQueueNoticeState(
    val eventId: Long = 0L,
    val message: String? = null,
)
