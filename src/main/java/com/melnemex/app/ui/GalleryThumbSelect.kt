/*
 * Click callback setting selected to the image's first index in images, or -1 when missing.
 */
package com.melnemex.app.ui

import androidx.compose.runtime.MutableState

class GalleryThumbSelect(private val images: List<String>, private val image: String, private val selected: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        selected.value = images.indexOf(image)
    }
}
