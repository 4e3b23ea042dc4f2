/*
 * Sends a support ticket built from three form fields with the stored session's access token and
 * reports the outcome in supportMessage, keeping supportBusy set while it runs.
 */
package com.melnemex.app.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.melnemex.app.data.account.ZunoSessionStore
import com.melnemex.app.data.remote.ZunoApiClient

private suspend fun submitSupportTicket(
    context: Context,
    supportBusy: MutableState<Boolean>,
    supportMessage: MutableState<String?>,
    supportCategory: MutableState<String>,
    supportSubject: MutableState<String>,
    supportBody: MutableState<String>
) {
    supportBusy.value = true
    supportMessage.value = null
    val session = ZunoSessionStore.loadSession(context)
    runCatching {
        // A missing session throws inside runCatching, so it ends in the generic failure message.
        checkNotNull(session) { "Sesión no disponible" }
        ZunoApiClient.createSupportTicket(
            accessToken = session.accessToken,
            category = supportCategory.value.trim().uppercase(),
            subject = supportSubject.value.trim(),
            message = supportBody.value.trim()
        )
    }.onSuccess {
        supportMessage.value = "Solicitud ${it.ticketNumber} enviada."
        // The fields are cleared only on success, so input survives a failed attempt for a retry.
        supportSubject.value = ""
        supportBody.value = ""
    }.onFailure {
        supportMessage.value = "No se pudo enviar la solicitud. Intenta nuevamente."
    }
    // Both outcomes are handled above, so the busy flag is reset after success and after failure.
    supportBusy.value = false
}
