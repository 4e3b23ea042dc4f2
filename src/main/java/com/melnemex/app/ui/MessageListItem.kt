package com.melnemex.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.melnemex.app.data.remote.ZunoSupportMessage

/**
 * Row of the message list of a ticket's detail.
 */
internal class MessageListItem(
    private val items: List<ZunoSupportMessage>,
) {

    /**
     * The index must be within items, or the list lookup throws IndexOutOfBoundsException.
     */
    @Composable
    fun LazyItemScope.MessageListItem(index: Int) {
        MessageBubble(items[index])
    }
}
