/*
 * Draws the thumbnail at an index with StoreAccent behind it when its position in images equals
 * the selected index, and selects it on click through GalleryImageSelect.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class GalleryItemContent(private val items: List<*>, private val images: List<String>, private val selected: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val each = items[index] as String
        // Background comes before padding, so the 2dp inset leaves a highlight ring around the
        // image; reading selected.value here recomposes the item whenever the selection changes.
        ProductImage(each, Modifier
            .size(62.dp)
            .background(if (selected.value == images.indexOf(each)) StoreAccent else Color.Transparent, RoundedCornerShape(12.dp))
            .padding(2.dp)
            .clickable(onClick = remember(selected, images, each) { GalleryImageSelect(images, each, selected) }))
    }
}
