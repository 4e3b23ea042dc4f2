package com.melnemex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas for the support screen's button, field and dialog labels.
internal object ComposableSingletonsZunoSupportScreen {
    /**
     * Each label is built once here, so every recomposition passes the same lambda instance and
     * the receiving slot can skip it.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("Volver")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }

    internal val newTicketLabel: @Composable RowScope.() -> Unit = {
        Text("Nuevo ticket")
    }

    internal val newTicketConfirmLabel: @Composable RowScope.() -> Unit = {
        // Same text as newTicketLabel, but a separate instance.
        Text("Nuevo ticket")
    }

    internal val technicalReportLabel: @Composable RowScope.() -> Unit = {
        Text("Enviar reporte técnico")
    }

    internal val replyLabel: @Composable () -> Unit = {
        // No RowScope receiver, so this form fits slots typed as plain composable content;
        // the RowScope ones can only be invoked with a row receiver.
        Text("Responder")
    }

    internal val sendLabel: @Composable RowScope.() -> Unit = {
        Text("Enviar")
    }

    internal val cancelTicketLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val newTicketTitle: @Composable () -> Unit = {
        Text("Nuevo ticket")
    }

    internal val subjectLabel: @Composable () -> Unit = {
        Text("Asunto")
    }

    internal val messageLabel: @Composable () -> Unit = {
        Text("Mensaje")
    }

    internal val cancelReportLabel: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val technicalReportTitle: @Composable () -> Unit = {
        Text("Enviar reporte técnico")
    }

    internal val optionalDescriptionLabel: @Composable () -> Unit = {
        Text("Descripción opcional")
    }
}
