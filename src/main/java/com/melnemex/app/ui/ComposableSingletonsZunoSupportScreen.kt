package com.melnemex.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambdas for the support screen's button, field and dialog labels.
internal object `ComposableSingletons$ZunoSupportScreenKt` {
    /**
     * Each label is built once here, so every recomposition passes the same lambda instance and
     * the receiving slot can skip it. The key is this lambda's composition group identity: keep
     * keys unique and unchanged, or the content is treated as new. tracked is false because the
     * body captures nothing and reads no state, so no recompose scope needs recording. The cast
     * narrows the returned ComposableLambda to the slot's function type.
     */
    internal val `lambda$-1370709526`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = -1370709526,
            tracked = false,
            @Composable fun RowScope.() {
                Text("Volver")
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$1445152819`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = 1445152819,
            tracked = false,
            @Composable fun RowScope.() {
                Text("Cerrar")
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$1202255084`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = 1202255084,
            tracked = false,
            @Composable fun RowScope.() {
                Text("Nuevo ticket")
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$1148357811`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = 1148357811,
            tracked = false,
            @Composable fun RowScope.() {
                // Same text as the lambda above, but a separate instance with its own key; merging
                // the two would change group identity wherever either is used.
                Text("Nuevo ticket")
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$999192832`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = 999192832,
            tracked = false,
            @Composable fun RowScope.() {
                Text("Enviar reporte técnico")
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$-1534114330`: @Composable () -> Unit =
        composableLambdaInstance(
            key = -1534114330,
            tracked = false,
            @Composable {
                // No RowScope receiver, so this form fits slots typed as plain composable content;
                // the RowScope ones can only be invoked with a row receiver.
                Text("Responder")
            }
        ) as @Composable () -> Unit

    internal val `lambda$372805308`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = 372805308,
            tracked = false,
            @Composable fun RowScope.() {
                Text("Enviar")
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$-454022314`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = -454022314,
            tracked = false,
            @Composable fun RowScope.() {
                Text("Cancelar")
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$-869161701`: @Composable () -> Unit =
        composableLambdaInstance(
            key = -869161701,
            tracked = false,
            @Composable {
                Text("Nuevo ticket")
            }
        ) as @Composable () -> Unit

    internal val `lambda$-968299540`: @Composable () -> Unit =
        composableLambdaInstance(
            key = -968299540,
            tracked = false,
            @Composable {
                Text("Asunto")
            }
        ) as @Composable () -> Unit

    internal val `lambda$1124944035`: @Composable () -> Unit =
        composableLambdaInstance(
            key = 1124944035,
            tracked = false,
            @Composable {
                Text("Mensaje")
            }
        ) as @Composable () -> Unit

    internal val `lambda$1032578431`: @Composable RowScope.() -> Unit =
        composableLambdaInstance(
            key = 1032578431,
            tracked = false,
            @Composable fun RowScope.() {
                Text("Cancelar")
            }
        ) as @Composable RowScope.() -> Unit

    internal val `lambda$1515586052`: @Composable () -> Unit =
        composableLambdaInstance(
            key = 1515586052,
            tracked = false,
            @Composable {
                Text("Enviar reporte técnico")
            }
        ) as @Composable () -> Unit

    internal val `lambda$733403285`: @Composable () -> Unit =
        composableLambdaInstance(
            key = 733403285,
            tracked = false,
            @Composable {
                Text("Descripción opcional")
            }
        ) as @Composable () -> Unit
}
