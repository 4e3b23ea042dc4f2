/*
 * Immutable value holding incidentId and expiresAt, both as non-null strings.
 */
package com.melnemex.app.data.remote

data class ZunoTechnicalIncidentRequest(val incidentId: String, val expiresAt: String)
