/*
 * Sends a technical report built from the description field and reports the outcome through
 * Compose state. The busy flag is raised and the old message cleared first. The repository then
 * queues and sends the text. A message matching the outcome is set, the dialog is closed, and busy
 * is cleared last.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState
import com.melnemex.app.data.remote.ZunoTechnicalReportResult
import com.melnemex.app.data.repository.ZunoTechnicalReportRepository

internal class TechnicalReportSender(
    private val technicalBusy: MutableState<Boolean>,
    private val technicalMessage: MutableState<String?>,
    private val technicalReportRepository: ZunoTechnicalReportRepository,
    private val technicalDescription: MutableState<String>,
    private val technicalReportDialog: MutableState<Boolean>
) {
    suspend fun send() {
        technicalBusy.value = true
        // The earlier outcome message is cleared so it does not stay on screen while this send
        // runs.
        technicalMessage.value = null
        runCatching { technicalReportRepository.enqueueAndSend(technicalDescription.value) }
            .onSuccess { result: ZunoTechnicalReportResult? ->
                // A null result means the report stays queued until it can be sent
                technicalMessage.value = if (result != null) {
                    "Reporte ${result.reportId} enviado. Id de Soporte: ${result.ticketId}"
                } else {
                    "Reporte guardado; se enviará cuando vuelva la conexión."
                }
                // The dialog closes whether the report was sent or only queued.
                technicalReportDialog.value = false
            }
            .onFailure {
                // On an exception the dialog still closes, but the message does not say whether
                // the report was queued.
                technicalMessage.value = "No se pudo confirmar el envío del reporte."
                technicalReportDialog.value = false
            }
        technicalBusy.value = false
    }
}
