/*
 * A single remote operation that sends a pending technical report using an access token and
 * returns the upload result.
 */
package com.melnemex.app.data.repository

import com.melnemex.app.data.account.PendingTechnicalReport
import com.melnemex.app.data.remote.ZunoTechnicalReportResult

interface TechnicalReportTransport {
    suspend fun upload(
        accessToken: String,
        report: PendingTechnicalReport,
    ): ZunoTechnicalReportResult
}
