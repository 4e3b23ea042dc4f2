/*
 * Draws one mood chip for a lazy list row from the label and accent color at `index`. The surface
 * is filled with the accent at 0.18 alpha and outlined by a 1 dp accent border. Its click handler
 * is a `MoodClick` built from `onMoodClick` and the label.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class MoodItemContent(
    private val items: List<Pair<String, Color>>,
    private val onMoodClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        val (label, accent) = items[index]
        Surface(
            modifier = Modifier.clickable(onClick = MoodClick(onMoodClick, label)),
            shape = RoundedCornerShape(18.dp),
            color = accent.copy(alpha = 0.18f),
            border = BorderStroke(1.dp, accent),
            content = { MoodChipContent(label = label, accent = accent) }
        )
    }
}
