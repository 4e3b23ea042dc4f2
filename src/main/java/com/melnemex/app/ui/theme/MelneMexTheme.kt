/*
 * Wraps composable content in MaterialTheme with ZunoColors, the single dark color scheme. Every
 * screen drawn inside MelneMexTheme therefore takes its primary, background, surface, outline and
 * error colors from that scheme and not from Material's defaults.
 */
package com.melnemex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's one dark scheme: the screens draw white text on the dark ZUNO backgrounds.
 */
private val ZunoColors = darkColorScheme(
    primary = Color(0xFF00BCAA),
    onPrimary = Color(0xFF00201C),
    secondary = Color(0xFFFFC107),
    background = Color(0xFF09070F),
    onBackground = Color.White,
    surface = Color(0xFF100D18),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF221D2E),
    onSurfaceVariant = Color(0xFFCAC4D0),
    outline = Color(0xFF938F99),
    error = Color(0xFFFF8A80),
)

@Composable
fun MelneMexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ZunoColors, content = content)
}
