/*
 * Draws one gallery thumbnail from a list of image strings. It frames the thumbnail when it is the
 * selected position and reports a tap back through onSelect.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun GalleryImageItem(
    images: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    index: Int
) {
    // The index must lie within images, or this lookup throws IndexOutOfBoundsException.
    val image = images[index]
    // The selected thumbnail gets an accent frame
    ProductImage(
        image,
        Modifier
            .size(58.dp)
            .background(
                color = if (selected == images.indexOf(image)) StoreAccent else Color.Transparent,
                shape = RoundedCornerShape(10.dp)
            )
            .padding(2.dp)
            .clickable { onSelect(images.indexOf(image)) }
    )
}
