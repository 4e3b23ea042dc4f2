/*
 * Remote operations for technical incidents: create and upload each take an access token and a
 * pending incident and return a result, while requests lists the incident requests for that token.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.account.PendingTechnicalIncident
import com.melnemex.app.data.remote.ZunoTechnicalIncidentRequest
import com.melnemex.app.data.remote.ZunoTechnicalIncidentResult

internal interface TechnicalIncidentTransport {
    suspend fun create(
        accessToken: String,
        incident: PendingTechnicalIncident,
    ): ZunoTechnicalIncidentResult

    suspend fun upload(
        accessToken: String,
        incident: PendingTechnicalIncident,
    ): ZunoTechnicalIncidentResult

    suspend fun requests(
        accessToken: String,
    ): List<ZunoTechnicalIncidentRequest>
}
