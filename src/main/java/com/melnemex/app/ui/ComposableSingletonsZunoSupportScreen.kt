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
    internal val `lambda$-1370709526`: @Composable RowScope.() -> Unit = {
        Text("Volver")
    }

    internal val `lambda$1445152819`: @Composable RowScope.() -> Unit = {
        Text("Cerrar")
    }

    internal val `lambda$1202255084`: @Composable RowScope.() -> Unit = {
        Text("Nuevo ticket")
    }

    internal val `lambda$1148357811`: @Composable RowScope.() -> Unit = {
        // Same text as the lambda above, but a separate instance.
        Text("Nuevo ticket")
    }

    internal val `lambda$999192832`: @Composable RowScope.() -> Unit = {
        Text("Enviar reporte técnico")
    }

    internal val `lambda$-1534114330`: @Composable () -> Unit = {
        // No RowScope receiver, so this form fits slots typed as plain composable content;
        // the RowScope ones can only be invoked with a row receiver.
        Text("Responder")
    }

    internal val `lambda$372805308`: @Composable RowScope.() -> Unit = {
        Text("Enviar")
    }

    internal val `lambda$-454022314`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val `lambda$-869161701`: @Composable () -> Unit = {
        Text("Nuevo ticket")
    }

    internal val `lambda$-968299540`: @Composable () -> Unit = {
        Text("Asunto")
    }

    internal val `lambda$1124944035`: @Composable () -> Unit = {
        Text("Mensaje")
    }

    internal val `lambda$1032578431`: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    internal val `lambda$1515586052`: @Composable () -> Unit = {
        Text("Enviar reporte técnico")
    }

    internal val `lambda$733403285`: @Composable () -> Unit = {
        Text("Descripción opcional")
    }
}
