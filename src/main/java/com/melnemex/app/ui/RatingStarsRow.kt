/*
 * Renders five tappable star characters for a product. Stars at or below the user's saved rating
 * are tinted with the accent colour, and the rest are translucent white.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melnemex.app.data.remote.ZunoStoreProduct

@Composable
internal fun RatingStarsRow(
    product: ZunoStoreProduct,
    onRate: (Int) -> Unit
) {
    LazyRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Values run from 1 to 5, and tapping a star sends its value to onRate; for example, the
        // third star sends 3.
        items((1..5).toList()) { value ->
            // Stars up to the user's own rating are highlighted
            val isRated = product.myRating != null && value <= product.myRating!!
            val color = when {
                isRated -> StoreAccent
                else -> Color.White.copy(alpha = 0.35f)
            }
            Text(
                text = "★",
                modifier = Modifier.clickable { onRate(value) },
                color = color
            )
        }
    }
}
