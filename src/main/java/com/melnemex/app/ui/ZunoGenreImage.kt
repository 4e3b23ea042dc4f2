/*
 * Renders the drawable at imageRes sized to fill its parent, scaled uniformly with Crop so
 * overflow is clipped rather than distorted, and described by the genre for accessibility
 * services.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

internal class ZunoGenreImage(
    private val imageRes: Int,
    private val genre: String,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        Image(
            painter = painterResource(imageRes),
            contentDescription = genre,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}
