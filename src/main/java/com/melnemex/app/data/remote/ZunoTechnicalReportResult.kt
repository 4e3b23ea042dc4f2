/*
 * Carries a report's ID, ticket ID, status and schema version.
 */
package com.melnemex.app.data.remote

data class ZunoTechnicalReportResult(
    val reportId: String,
    val ticketId: String,
    val status: String,
    val schemaVersion: Int,
)
