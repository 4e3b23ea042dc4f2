/*
 * Draws the brand mark: a fixed drawable fitted into a square of iconSize, optionally followed by
 * bold white name text, in one vertically centred row.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.melnemex.app.R

@Composable
fun ZunoBrand(
    modifier: Modifier = Modifier,
    iconSize: Dp = 28.dp,
    textSize: TextUnit = 20.sp,
    showName: Boolean = true
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description is set even when the name is hidden, so screen readers still
        // announce the mark.
        Image(
            painter = painterResource(id = R.drawable.zuno_splash_official),
            contentDescription = "ZUNO",
            modifier = Modifier.size(iconSize),
            contentScale = ContentScale.Fit
        )
        // With showName false only the icon is drawn, and no 8 dp gap appears, because spacedBy
        // adds space only between children.
        if (showName) {
            Text(
                text = "ZUNO",
                color = Color.White,
                fontSize = textSize,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
