/*
 * Renders a read-only text field showing the label of the selected support category, with a
 * dropdown menu listing every category. A transparent overlay box takes taps and flips a
 * remembered expanded flag, which both the arrow glyph and the menu read. Choosing an item passes
 * the raw category value to onValueChange and collapses the menu, so the caller owns the selected
 * value.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.melnemex.app.data.ZunoSupportCategories

@Composable
fun SupportCategoryDropdown(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Kept across recompositions with remember only, so the menu starts closed whenever the
    // composable enters composition again.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        // Typing is ignored here, so the text changes only when the caller passes a new value.
        OutlinedTextField(
            value = ZunoSupportCategories.label(value),
            onValueChange = {},
            enabled = enabled,
            readOnly = true,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Category") },
            trailingIcon = { Text(if (expanded.value) "▲" else "▼") },
        )
        // Overlay so taps on the read-only field toggle the menu.
        Box(
            modifier = Modifier
                .matchParentSize()
                .clickable(enabled = enabled) { expanded.value = !expanded.value },
        )
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ) {
            ZunoSupportCategories.values.forEach { category ->
                DropdownMenuItem(
                    text = { Text(ZunoSupportCategories.label(category)) },
                    onClick = {
                        onValueChange(category)
                        expanded.value = false
                    },
                )
            }
        }
    }
}
