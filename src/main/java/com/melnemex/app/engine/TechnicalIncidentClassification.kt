/*
 * Flags from one classified event, both false by default.
 */
package com.melnemex.app.engine

data class TechnicalIncidentClassification(
    val unexpectedPause: Boolean = false,
    val terminalFailure: Boolean = false,
)
