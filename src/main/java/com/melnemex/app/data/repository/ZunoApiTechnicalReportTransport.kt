package com.melnemex.app.data.repository

import android.util.Base64
import com.melnemex.app.data.account.PendingTechnicalReport
import com.melnemex.app.data.remote.ZunoApiClient
import com.melnemex.app.data.remote.ZunoTechnicalReportResult

/**
 * reportId is sent as the report's id, so every retry of a report carries the same id. NO_WRAP keeps the
 * Base64 payload free of line breaks.
 */
internal object ZunoApiTechnicalReportTransport : TechnicalReportTransport {
    override suspend fun upload(
        accessToken: String,
        report: PendingTechnicalReport
    ): ZunoTechnicalReportResult = ZunoApiClient.createTechnicalReport(
        accessToken = accessToken,
        reportId = report.reportId,
        schemaVersion = 1,
        description = report.description,
        appVersion = report.appVersion,
        appBuild = report.appBuild,
        capturedAt = report.capturedAt,
        payloadSha256 = report.payloadSha256,
        payloadGzipBase64 = Base64.encodeToString(report.payloadGzip, Base64.NO_WRAP)
    )
}
