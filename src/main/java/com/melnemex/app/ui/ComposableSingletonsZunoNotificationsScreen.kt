/*
 * Holds fixed pieces of a notifications screen in Spanish (a back link, a heading, an empty-list
 * message, a loading spinner, button labels and a spacer) as composable lambdas kept in one
 * object. Each lambda is created once, when the object is first used. Each receiver type limits
 * where it can be called: RowScope ones go in row-shaped slots such as button content, and
 * LazyItemScope ones go in lazy list items.
 */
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

public object ComposableSingletonsZunoNotificationsScreen {
    /**
     * Uses the same accent color as backToNotificationsLabel and the loading spinner, so changing
     * one does not change the others.
     */
    public val backLabel: @Composable() (RowScope.() -> Unit) =
            { Text("‹ Volver", color = Color(0xFF9B6BFF)) }

    /**
     * White at alpha 0.68 makes the message dimmer than the fully white heading. The 42 dp
     * vertical padding spaces it within the list.
     */
    public val emptyText: @Composable() (LazyItemScope.() -> Unit) =
            {
                Text(
                        "No tienes notificaciones.",
                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 42.dp),
                        color = Color.White.copy(alpha = 0.68f)
                )
            }

    /**
     * The typography is read from MaterialTheme when the item is composed. The explicit color and
     * fontWeight take precedence over the same values in that style.
     */
    public val heading: @Composable() (LazyItemScope.() -> Unit) =
            {
                Text(
                        "Notificaciones",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium
                )
            }

    public val enableNotificationsLabel: @Composable() (RowScope.() -> Unit) =
            { Text("Activar notificaciones") }

    /**
     * The Column fills the width, so CenterHorizontally centers the spinner across the whole list.
     * With no progress value given, the spinner is indeterminate.
     */
    public val loadingItem: @Composable() (LazyItemScope.() -> Unit) =
            {
                Column(
                        modifier =
                                Modifier.fillMaxWidth()
                                        .padding(horizontal = 0.dp, vertical = 48.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                ) { CircularProgressIndicator(color = Color(0xFF9B6BFF)) }
            }

    public val retryLabel: @Composable() (RowScope.() -> Unit) =
            { Text("Reintentar") }

    public val backToNotificationsLabel: @Composable() (RowScope.() -> Unit) =
            { Text("‹ Notificaciones", color = Color(0xFF9B6BFF)) }

    /**
     * The Spacer has no size of its own, so its 4 dp padding on each side makes it 8 dp wide and 8
     * dp tall.
     */
    public val smallSpacer: @Composable() (() -> Unit) =
            { Spacer(Modifier.padding(4.dp)) }
}
