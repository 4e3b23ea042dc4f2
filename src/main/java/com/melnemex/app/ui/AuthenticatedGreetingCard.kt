/*
 * Shows a greeting and a dimmer positive message on a rounded, translucent dark card with a
 * primary-coloured border, and wraps that card in a full-width dialog. The dialog calls onVisible
 * when its content first composes, logs, waits three seconds and then calls onDismiss. Back press,
 * a tap outside and a tap on the card also call onDismiss, so the caller owns whether the dialog
 * is shown and should remove it there.
 */
package com.melnemex.app.ui

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Log tag shared by both phase messages, so the visible and auto-dismiss steps can be filtered
 * together.
 */
private const val HOME_WELCOME_DIALOG_TAG = "HomeWelcomeDialog"

@Composable
fun AuthenticatedGreetingCard(
    greeting: String,
    positiveMessage: String,
    modifier: Modifier = Modifier,
    onDismiss: (() -> Unit)? = null
) {
    // The click handler is added only when a callback is given, so a card without one takes no
    // taps and gets no click feedback.
    val cardModifier =
        if (onDismiss == null) {
            modifier
        } else {
            modifier.clickable(onClick = onDismiss)
        }

    Surface(
        modifier = cardModifier,
        shape = RoundedCornerShape(22.dp),
        color = Color(0xE6171226),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.45f)),
        shadowElevation = 10.dp
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = greeting,
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = positiveMessage,
                color = Color.White.copy(alpha = 0.76f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
fun HomeWelcomeDialog(
    greeting: String,
    positiveMessage: String,
    onVisible: () -> Unit,
    onDismiss: () -> Unit
) {
    // With usePlatformDefaultWidth false the dialog is not held to the platform width, so the
    // Box's 24dp padding and the card's 86% width fraction set its size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // Report visibility once, then dismiss automatically after three seconds.
        LaunchedEffect(Unit) {
            // Keyed on Unit, this runs only when the dialog content enters composition, not on
            // recomposition with new text; if the dialog leaves composition first, the delay is
            // cancelled and the automatic onDismiss never runs.
            onVisible()
            Log.d(HOME_WELCOME_DIALOG_TAG, "HOME_WELCOME_DIALOG phase=dialog_visible")
            delay(3_000)
            Log.d(HOME_WELCOME_DIALOG_TAG, "HOME_WELCOME_DIALOG phase=auto_dismiss")
            onDismiss()
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The card gets the same onDismiss, so tapping it closes the dialog just as back or an
            // outside tap does.
            AuthenticatedGreetingCard(
                greeting = greeting,
                positiveMessage = positiveMessage,
                modifier = Modifier.fillMaxWidth(0.86f),
                onDismiss = onDismiss
            )
        }
    }
}
