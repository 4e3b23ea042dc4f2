/*
 * Renders the string at an index of items through Filter, flagged when it equals the current type.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class DeliveryFormItemContent(private val items: List<*>, private val type: String, private val onType: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val each = items[index] as String
        // Keyed on onType and each, so the action is rebuilt only when one of them changes.
        Filter(each, type == each, remember(onType, each) { DeliveryFormTypeAction(onType, each) })
    }
}
