/*
 * One sync event with its source, reason, count and recording time.
 */
package com.melnemex.app.data.account

data class TechnicalIncidentSyncStatus(
    val event: String,
    val source: String,
    val reason: String,
    val count: Int,
    val recordedAt: Long
)
