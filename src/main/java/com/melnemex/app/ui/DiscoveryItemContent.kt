/*
 * Draws one discovery card for a lazy list row. `invoke` reads the label and href pair at `index`,
 * picks a drawable from the label, and shows a 190 by 108 dp rounded, elevated `Surface`. Its
 * click handler is a `DiscoveryClick` built from `onDiscoveryClick`, `label` and `getHref`.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.melnemex.app.R

class DiscoveryItemContent(
    private val items: List<Pair<String, String>>,
    private val onDiscoveryClick: (String, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
        // `index` must lie within `items`, or this lookup throws `IndexOutOfBoundsException`.
        val (label, getHref) = items[index]
        // Labels must match exactly; any other label, such as "Rock", falls back to the Top
        // Colombia image.
        val imageRes = when (label) {
            "Top Colombia" -> R.drawable.zuno_discovery_top_colombia
            "Global" -> R.drawable.zuno_discovery_global
            "Latino" -> R.drawable.zuno_discovery_latino
            "Mixes" -> R.drawable.zuno_discovery_mixes
            "Diciembre para bailar" -> R.drawable.zuno_discovery_diciembre
            else -> R.drawable.zuno_discovery_top_colombia
        }
        Surface(
            modifier = Modifier
                .width(190.dp)
                .height(108.dp)
                .clickable(onClick = DiscoveryClick(onDiscoveryClick, label, getHref)),
            shape = RoundedCornerShape(16.dp),
            tonalElevation = 2.dp,
            shadowElevation = 2.dp,
            content = { DiscoveryCardContent(imageRes = imageRes, label = label) }
        )
    }
}
