package com.melnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Each lambda is a val on a singleton object, so it is built once and every caller gets the same
 * instance instead of a new one per composition.
 */
public object ComposableSingletonsZunoNotificationsScreen {
    /**
     * The back labels and the spinner repeat the same ARGB color; changing one alone breaks their
     * match.
     */
    public val lambda_1234736487: @Composable() (RowScope.() -> Unit) =
            { Text("‹ Volver", color = Color(0xFF9B6BFF)) }

    public val lambda_1840141834: @Composable() (LazyItemScope.() -> Unit) =
            {
                Text(
                        "No tienes notificaciones.",
                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 42.dp),
                        color = Color.White.copy(alpha = 0.68f)
                )
            }

    public val lambda_632413727: @Composable() (LazyItemScope.() -> Unit) =
            {
                Text(
                        "Notificaciones",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium
                )
            }

    public val lambda_1890155849: @Composable() (RowScope.() -> Unit) =
            { Text("Activar notificaciones") }

    /**
     * The full-width Column with CenterHorizontally is what centres the spinner; without
     * fillMaxWidth it would hug the indicator and sit at the start.
     */
    public val lambda_1874979586: @Composable() (LazyItemScope.() -> Unit) =
            {
                Column(
                        modifier =
                                Modifier.fillMaxWidth()
                                        .padding(horizontal = 0.dp, vertical = 48.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                ) { CircularProgressIndicator(color = Color(0xFF9B6BFF)) }
            }

    public val lambda_513542287: @Composable() (RowScope.() -> Unit) =
            { Text("Reintentar") }

    public val lambda_520989994: @Composable() (RowScope.() -> Unit) =
            { Text("‹ Notificaciones", color = Color(0xFF9B6BFF)) }

    /**
     * Padding of 4.dp on every side gives an empty 8.dp by 8.dp gap.
     */
    public val lambda_948236225: @Composable() (() -> Unit) =
            { Spacer(Modifier.padding(4.dp)) }
}
