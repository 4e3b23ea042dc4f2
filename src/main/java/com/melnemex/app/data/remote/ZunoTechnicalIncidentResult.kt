/*
 * Immutable value with incidentId and three separate non-null status strings.
 */
package com.melnemex.app.data.remote

data class ZunoTechnicalIncidentResult(val incidentId: String, val status: String, val requestStatus: String, val payloadStatus: String)
