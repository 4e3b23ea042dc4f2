/*
 * Shows commerce history entries in a lazy column with 10 dp gaps. Both open callbacks are passed
 * unchanged to every card.
 */
package com.melnemex.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.melnemex.app.data.remote.ZunoCommerceHistoryItem

@Composable
internal fun CommerceHistoryList(
    items: List<ZunoCommerceHistoryItem>,
    onOpenStoreOrder: (ZunoCommerceHistoryItem) -> Unit,
    onOpenPlan: (ZunoCommerceHistoryItem) -> Unit
) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // There is one card per entry, in list order; an empty list draws nothing.
        items(items) { item ->
            CommerceHistoryCard(item, onOpenStoreOrder, onOpenPlan)
        }
    }
}
